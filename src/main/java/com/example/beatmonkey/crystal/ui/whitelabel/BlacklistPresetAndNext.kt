/*
 * Suspends until the repository stores the blacklisted name, and only then asks the visualizer
 * bridge to advance.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.PresetPreferencesRepository
import com.example.beatmonkey.crystal.visualizer.ProjectMBridge

/** Adds the preset name to the blacklist, then skips to the next preset. */
suspend fun blacklistPresetAndNext(presetRepo: PresetPreferencesRepository, name: String) {
    presetRepo.blacklistPreset(name)
    ProjectMBridge.nextPreset()
}
