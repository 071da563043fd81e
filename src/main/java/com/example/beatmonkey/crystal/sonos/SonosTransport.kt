/*
 * Declares the suspend operations the app uses against a speaker reached by IP address. These
 * cover device description and topology lookups, transport, media and position queries,
 * AVTransport playback control, volume and mute, queuing the next URI, and seeking.
 */
package com.example.beatmonkey.crystal.sonos

interface SonosTransport {
    /**
     * The UDN and the HTTP discovery fallback are optional and off by default, so callers must opt
     * into the fallback explicitly.
     */
    suspend fun fetchDeviceDescription(
        ip: String,
        expectedUdn: String? = null,
        allowHttpDiscoveryFallback: Boolean = false
    ): SonosDeviceDescription
    suspend fun getZoneGroupState(
        ip: String,
        expectedUdn: String? = null,
        allowHttpDiscoveryFallback: Boolean = false
    ): SonosTopologySnapshot
    suspend fun getTransportInfo(ip: String): SonosTransportInfo
    suspend fun getMediaInfo(ip: String): SonosMediaInfo
    suspend fun getPositionInfo(ip: String): SonosPositionInfo

    suspend fun setAvTransportUri(ip: String, streamUrl: String, metadataXml: String)
    suspend fun play(ip: String)
    suspend fun pause(ip: String)
    suspend fun stop(ip: String)

    /**
     * The same isGroup flag goes to both the getters and the setters, so a value read with one
     * flag should be written back with that same flag.
     */
    suspend fun getVolume(ip: String, isGroup: Boolean): Int
    suspend fun setVolume(ip: String, volume0To100: Int, isGroup: Boolean)
    suspend fun getMute(ip: String, isGroup: Boolean): Boolean
    suspend fun setMute(ip: String, muted: Boolean, isGroup: Boolean)
    suspend fun setNextAvTransportUri(ip: String, streamUrl: String, metadataXml: String)
    suspend fun seekRelTime(ip: String, positionMs: Long)
}
