/*
 * Shared test helpers: a wait for on-screen text, and a rule that undoes state which survives
 * between Robolectric tests.
 */
package com.valvitix.valvitix

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.valvitix.valvitix.data.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Polls for up to 10 000 ms until at least one node matches, exactly or as a substring; otherwise
 * waitUntil fails the test on timeout.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Robolectric makes a new Application for each test, but AndroidViewModelFactory keeps the first one
 * it saw and the settings DataStore is one per process: both are reset before the activity starts.
 */
class FreshAppState : ExternalResource() {
    override fun before() {
        // Clears the factory's static _instance by reflection, so the next view model is built
        // with this test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        // Blocks until every saved setting, including the selected node and the per-app rules, has
        // been removed.
        runBlocking { ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() } }
    }
}
