/*
 * Enumerates the master, LF and RF volume channels, each with its literal wire name.
 */
package com.example.beatmonkey.crystal.sonos

/**
 * Sonos volume channel; [wireName] is the channel name sent to the speaker.
 */
enum class SonosVolumeChannel(val wireName: String) {
    MASTER("Master"),
    LF("LF"),
    RF("RF"),
}
