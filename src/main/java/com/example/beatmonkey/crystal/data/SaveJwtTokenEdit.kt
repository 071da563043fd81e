/*
 * Edit block that writes the given token string under JWT_TOKEN_KEY, overwriting any token already
 * stored.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveJwtTokenEdit(private val token: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[PreferencesManager.JWT_TOKEN_KEY] = token
    }
}
