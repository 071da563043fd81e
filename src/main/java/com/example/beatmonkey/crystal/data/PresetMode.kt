/*
 * Chooses which presets feed the playlist and parses the stored mode text.
 */
package com.example.beatmonkey.crystal.data

/**
 * Preset mode.
 */
enum class PresetMode {
    TOP_PICKS,
    ALL;        // All installed presets

    companion object {
        fun fromString(value: String?): PresetMode {
            // Only the exact string "ALL" matches, so null, "all" or "TOP_PICKS" yield TOP_PICKS.
            return when (value) {
                "ALL" -> ALL
                else -> TOP_PICKS // Default to top picks
            }
        }
    }
}
