/*
 * Holds the fixed base URL of the music server as a compile-time constant.
 */
package com.example.beatmonkey.crystal.data

// BeatMonkey Server Configuratie
// Bewerk deze file om de server URL te wijzigen.

object ServerConfig {
    const val SERVER_URL = "https://music.server.example"
}
