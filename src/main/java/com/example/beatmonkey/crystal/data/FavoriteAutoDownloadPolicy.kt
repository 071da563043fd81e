/*
 * Pure rules deciding when the coordinator may start a download, which downloads to cancel on
 * opt-out or Wi-Fi loss, and whether a network counts as eligible Wi-Fi.
 */
package com.example.beatmonkey.crystal.data

internal object FavoriteAutoDownloadPolicy {
    const val DEFAULT_ENABLED: Boolean = false

    fun shouldStartDownload(
        origin: DownloadOrigin,
        autoDownloadEnabled: Boolean,
        wifiAvailable: Boolean,
        alreadyDownloaded: Boolean,
        alreadyActive: Boolean,
    ): Boolean {
        // An existing or running download blocks both origins; manual downloads then ignore both
        // the switch and Wi-Fi.
        if (alreadyDownloaded || alreadyActive) return false
        return when (origin) {
            DownloadOrigin.MANUAL -> true
            DownloadOrigin.AUTOMATIC -> autoDownloadEnabled && wifiAvailable
        }
    }

    fun shouldCancelOnOptOut(origin: DownloadOrigin): Boolean {
        return origin == DownloadOrigin.AUTOMATIC
    }

    fun shouldCancelOnWifiLost(origin: DownloadOrigin): Boolean {
        return origin == DownloadOrigin.AUTOMATIC
    }

    fun isWifiEligible(
        hasWifiTransport: Boolean,
        hasInternetCapability: Boolean,
        hasCellularTransport: Boolean,
    ): Boolean {
        // A network with both Wi-Fi and cellular transports is rejected, as is one without
        // internet capability.
        return hasWifiTransport && hasInternetCapability && !hasCellularTransport
    }
}
