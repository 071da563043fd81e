/*
 * Turns an untyped preferences flow into a Boolean flow; every collect call wraps the downstream
 * collector in AutoDownloadFavoritesOnWifiCollector and subscribes upstream anew.
 */
package com.example.beatmonkey.crystal.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoDownloadFavoritesOnWifiFlow(
    private val upstream: Flow<Any?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoDownloadFavoritesOnWifiCollector(collector))
    }
}
