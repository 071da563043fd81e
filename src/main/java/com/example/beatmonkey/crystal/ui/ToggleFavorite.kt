/*
 * Suspending pass-through that toggles the named preset's favourite state in the repository.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.PresetPreferencesRepository

internal suspend fun toggleFavorite(repository: PresetPreferencesRepository, name: String) {
    repository.toggleFavorite(name)
}
