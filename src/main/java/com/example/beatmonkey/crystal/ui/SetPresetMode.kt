/*
 * Suspending pass-through that stores the chosen preset mode through the repository.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.PresetMode
import com.example.beatmonkey.crystal.data.PresetPreferencesRepository

internal suspend fun setPresetMode(repository: PresetPreferencesRepository, mode: PresetMode) {
    repository.setMode(mode)
}
