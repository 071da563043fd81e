/*
 * Exposes a Preferences flow as a String flow: each collect subscribes to upstream once and maps
 * every snapshot through PasswordMapCollector.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PasswordFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PasswordMapCollector(collector))
    }
}
