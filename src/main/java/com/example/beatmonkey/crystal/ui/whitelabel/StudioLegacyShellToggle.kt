/*
 * Forwards the legacy-shell switch state to preferences, keeping no state and doing no checks of
 * its own.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.PreferencesManager

/**
 * Persists the legacy-shell switch's new value via
 * [PreferencesManager.setUseLegacyShell].
 */
internal suspend fun applyLegacyShellToggle(
    prefsManager: PreferencesManager,
    checked: Boolean,
) {
    prefsManager.setUseLegacyShell(checked)
}
