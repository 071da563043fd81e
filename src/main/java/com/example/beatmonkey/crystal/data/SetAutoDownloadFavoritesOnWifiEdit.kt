/*
 * Edit block that writes the given boolean under AUTO_DOWNLOAD_FAVORITES_ON_WIFI_KEY, and stores
 * false rather than removing the key.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetAutoDownloadFavoritesOnWifiEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[PreferencesManager.AUTO_DOWNLOAD_FAVORITES_ON_WIFI_KEY] = enabled
    }
}
