/*
 * Immutable snapshot of a preset mode, favorite identifiers and blacklisted identifiers.
 */
package com.example.beatmonkey.crystal.data

data class UserPresetState(
    val mode: PresetMode = PresetMode.TOP_PICKS,
    val favorites: Set<String> = emptySet(),
    val blacklist: Set<String> = emptySet()
)
