/*
 * Converts every incoming Preferences snapshot into its SERVER_URL_KEY value for the wrapped
 * collector, and defaults to an empty string.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServerUrlAsyncMapCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.SERVER_URL_KEY] ?: "")
    }
}
