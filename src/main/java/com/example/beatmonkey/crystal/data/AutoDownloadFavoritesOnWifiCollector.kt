/*
 * Collector adapter that casts each upstream value to Preferences and forwards the Wi-Fi favorites
 * auto-download flag, defaulting to false.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoDownloadFavoritesOnWifiCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any non-Preferences value makes this cast throw ClassCastException to the collector.
        val prefs = value as Preferences
        downstream.emit(prefs[PreferencesManager.AUTO_DOWNLOAD_FAVORITES_ON_WIFI_KEY] ?: false)
    }
}
