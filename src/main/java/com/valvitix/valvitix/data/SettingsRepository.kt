/*
 * Stores the selected node id and per-app settings in the Context's dataStore, exposing each as a
 * Flow that re-emits on every preference change, with suspend edit-based writers.
 */
package com.valvitix.valvitix.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {
    private val selectedNodeKey = longPreferencesKey("selected_node_id")
    private val modeKey = stringPreferencesKey("per_app_mode")
    private val packagesKey = stringSetPreferencesKey("per_app_packages")

    // Negative stored ids count as no selection.
    val selectedNodeId: Flow<Long?> = context.dataStore.data.map { preferences ->
        preferences[selectedNodeKey]?.takeIf { it >= 0L }
    }

    val perApp: Flow<PerAppSettings> = context.dataStore.data.map { preferences ->
        val mode = runCatching {
            PerAppMode.valueOf(preferences[modeKey] ?: PerAppMode.BYPASS_SELECTED.name)
        }.getOrDefault(PerAppMode.BYPASS_SELECTED)
        PerAppSettings(mode, preferences[packagesKey].orEmpty())
    }

    /**
     * Null removes the key, so selectedNodeId then emits null.
     */
    suspend fun selectNode(id: Long?) {
        context.dataStore.edit { prefs ->
            if (id == null) prefs.remove(selectedNodeKey) else prefs[selectedNodeKey] = id
        }
    }

    /**
     * Mode and packages are written in one edit, so they update together.
     */
    suspend fun savePerApp(settings: PerAppSettings) {
        context.dataStore.edit { prefs ->
            prefs[modeKey] = settings.mode.name
            prefs[packagesKey] = settings.packages
        }
    }
}
