package com.valvitix.valvitix

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launcherStartShowsHomeScreen() {
        compose.onNodeWithText("VPN：已停止").assertExists()
        compose.onNodeWithText("从剪贴板导入").assertExists()
    }
}
