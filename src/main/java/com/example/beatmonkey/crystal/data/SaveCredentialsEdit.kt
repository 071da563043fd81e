/*
 * Edit block that writes the server URL, username and password into one MutablePreferences, so the
 * three values are applied together when it runs as a DataStore edit.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCredentialsEdit(
    private val serverUrl: String,
    private val username: String,
    private val password: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[PreferencesManager.SERVER_URL_KEY] = serverUrl
        p[PreferencesManager.USERNAME_KEY] = username
        p[PreferencesManager.PASSWORD_KEY] = password
    }
}
