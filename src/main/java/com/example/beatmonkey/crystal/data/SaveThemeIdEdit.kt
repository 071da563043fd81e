/*
 * Stores the int it is given under THEME_ID_KEY unchanged, and does no range check of its own.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveThemeIdEdit(private val normalized: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[PreferencesManager.THEME_ID_KEY] = normalized
    }
}
