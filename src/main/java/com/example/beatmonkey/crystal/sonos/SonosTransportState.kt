/*
 * Lists the playback states a speaker reports, plus UNKNOWN as a fallback.
 */
package com.example.beatmonkey.crystal.sonos

enum class SonosTransportState {
    STOPPED,
    PLAYING,
    PAUSED_PLAYBACK,
    TRANSITIONING,
    UNKNOWN;

    companion object {
        /**
         * Trims and uppercases the input, so " playing " maps to PLAYING; null or any unlisted
         * text maps to UNKNOWN instead of throwing.
         */
        fun fromWire(value: String?): SonosTransportState {
            return when (value?.trim()?.uppercase()) {
                "STOPPED" -> STOPPED
                "PLAYING" -> PLAYING
                "PAUSED_PLAYBACK" -> PAUSED_PLAYBACK
                "TRANSITIONING" -> TRANSITIONING
                else -> UNKNOWN
            }
        }
    }
}
