/*
 * A Long flow over upstream Preferences that reads a key chosen by the caller; each collect
 * collects upstream again through PlaybackPositionMapCollector, so a missing position reads as 0.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaybackPositionFlow(
    private val upstream: Flow<Preferences>,
    private val key: Preferences.Key<Long>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(PlaybackPositionMapCollector(collector, key))
    }
}
