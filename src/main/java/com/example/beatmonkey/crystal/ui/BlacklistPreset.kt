/*
 * Blacklists the named preset in the repository and then moves the visualizer on to the next
 * preset.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.PresetPreferencesRepository
import com.example.beatmonkey.crystal.visualizer.ProjectMBridge

internal suspend fun blacklistPreset(repository: PresetPreferencesRepository, name: String) {
    repository.blacklistPreset(name)
    // This runs only after the blacklist call returns without throwing.
    ProjectMBridge.nextPreset()
}
