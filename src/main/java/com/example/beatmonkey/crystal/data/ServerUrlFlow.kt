/*
 * Presents the upstream Preferences flow as a String flow: collecting it collects upstream and
 * maps each snapshot through ServerUrlMapCollector.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerUrlFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ServerUrlMapCollector(collector))
    }
}
