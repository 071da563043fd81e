/*
 * A thin suspending wrapper that passes the chosen mode straight to the repository, with no
 * checks.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.PresetMode
import com.example.beatmonkey.crystal.data.PresetPreferencesRepository

/** Persist the preset-mode selection. */
suspend fun setPresetMode(presetRepo: PresetPreferencesRepository, mode: PresetMode) {
    presetRepo.setMode(mode)
}
