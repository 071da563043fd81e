/*
 * Writes the boolean flag under USE_LEGACY_SHELL_KEY, and stores false on disable instead of
 * clearing the entry.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetUseLegacyShellEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[PreferencesManager.USE_LEGACY_SHELL_KEY] = enabled
    }
}
