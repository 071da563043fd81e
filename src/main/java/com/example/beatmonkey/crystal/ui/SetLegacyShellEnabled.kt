/*
 * Suspending wrapper that stores the legacy-shell toggle through the preferences manager.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.PreferencesManager

internal suspend fun setLegacyShellEnabled(
    prefsManager: PreferencesManager,
    checked: Boolean
) {
    prefsManager.setUseLegacyShell(checked)
}
