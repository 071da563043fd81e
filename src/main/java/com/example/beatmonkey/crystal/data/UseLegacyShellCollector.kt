/*
 * Collector adapter that casts each upstream value to Preferences and forwards the legacy-shell
 * flag, defaulting to false.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UseLegacyShellCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        downstream.emit(prefs[PreferencesManager.USE_LEGACY_SHELL_KEY] ?: false)
    }
}
