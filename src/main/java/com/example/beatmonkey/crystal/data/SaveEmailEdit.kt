/*
 * Edit block that stores the given email under EMAIL_KEY, replacing any earlier value.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveEmailEdit(private val email: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[PreferencesManager.EMAIL_KEY] = email
    }
}
