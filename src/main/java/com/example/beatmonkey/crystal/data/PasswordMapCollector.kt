/*
 * Turns each Preferences snapshot into its PASSWORD_KEY string, and emits an empty string when the
 * key is absent.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PasswordMapCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.PASSWORD_KEY] ?: "")
    }
}
