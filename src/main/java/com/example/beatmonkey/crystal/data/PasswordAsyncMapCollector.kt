/*
 * Forwards each Preferences snapshot downstream as its PASSWORD_KEY value, using an empty string
 * when none is stored; PasswordAsyncFlow collects through it.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PasswordAsyncMapCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.PASSWORD_KEY] ?: "")
    }
}
