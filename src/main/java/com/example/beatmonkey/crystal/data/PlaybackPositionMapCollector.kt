/*
 * Maps each Preferences snapshot to the Long stored under the key passed in, and emits 0 when that
 * key has no value.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PlaybackPositionMapCollector(
    private val collector: FlowCollector<Long>,
    private val key: Preferences.Key<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[key] ?: 0L)
    }
}
