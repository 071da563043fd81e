/*
 * Emits the SERVER_URL_KEY string from each Preferences snapshot to the downstream collector, or
 * an empty string when none is stored.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServerUrlMapCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.SERVER_URL_KEY] ?: "")
    }
}
