/*
 * A String flow that collects the upstream Preferences flow on each collect and forwards the
 * values through ServerUrlAsyncMapCollector; it keeps no state between collections.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerUrlAsyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ServerUrlAsyncMapCollector(collector))
    }
}
