/*
 * Reads the preference that gates automatic downloads from NavidromeClient's preferences manager.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.NavidromeClient

private suspend fun autoDownloadEnabled(): Boolean =
        NavidromeClient.preferencesManager
                .getAutoDownloadFavoritesOnWifiAsync()
