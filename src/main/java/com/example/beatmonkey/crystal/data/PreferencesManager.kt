/*
 * Reads and writes the app's playback settings and login details in the preferences DataStore
 * reached through context.dataStore. Each setting pairs a suspend save method, which writes its
 * keys inside one edit transaction, with a reader. That reader is either a Flow that emits again
 * whenever the stored preferences change, or a suspend getter that takes the current value once
 * and returns. Missing keys fall back to a default (false, "order" or an empty string), or surface
 * as null in the nullable flows. clearCredentials removes every login-related key in one edit and
 * leaves the playback settings untouched.
 */
package com.example.beatmonkey.crystal.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class PreferencesManager(
    private val context: Context
) {
    /**
     * 啟用自動下載收藏歌曲開關
     */
    suspend fun saveAutoDownloadFavoritesOnWifiEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[AUTO_DOWNLOAD_FAVORITES_ON_WIFI_KEY] = enabled
        }
    }

    /**
     * Takes only the current snapshot through first(), so later changes are not observed. Returns
     * false when the key was never saved.
     */
    suspend fun getAutoDownloadFavoritesOnWifiAsync(): Boolean = context.dataStore.data
        .map { preferences ->
            preferences[AUTO_DOWNLOAD_FAVORITES_ON_WIFI_KEY] ?: false
        }
        .first()
    /**
     * The keys are shared by every instance. The server, user, password, token and e-mail keys are
     * public, so other code can read or edit those entries directly, while the playback keys stay
     * private to this class.
     */
    companion object {
        val SERVER_URL_KEY = stringPreferencesKey("server_url")
        val USERNAME_KEY = stringPreferencesKey("username")
        val PASSWORD_KEY = stringPreferencesKey("password")
        private val PLAY_MODE_KEY = stringPreferencesKey("play_mode")
        private val BACKGROUND_PLAY_ENABLED_KEY = booleanPreferencesKey("background_play_enabled")
        private val AUTO_DOWNLOAD_FAVORITES_ON_WIFI_KEY = booleanPreferencesKey("auto_download_favorites_on_wifi")
    val JWT_TOKEN_KEY = stringPreferencesKey("jwt_token")
    val EMAIL_KEY = stringPreferencesKey("email")
    }

    suspend fun savePlayMode(playMode: String) {
        context.dataStore.edit { preferences ->
            preferences[PLAY_MODE_KEY] = playMode
        }
    }

    /**
     * An unsaved mode reads as "order". Any other string passed to savePlayMode is stored and
     * emitted unchanged.
     */
    val playMode: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[PLAY_MODE_KEY] ?: "order"
        }

    suspend fun saveBackgroundPlayEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[BACKGROUND_PLAY_ENABLED_KEY] = enabled
        }
    }

    val backgroundPlayEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[BACKGROUND_PLAY_ENABLED_KEY] ?: false
        }

    suspend fun saveCredentials(serverUrl: String, username: String, password: String) {
        // All three keys are written in one edit, so the stored URL, username and password change
        // together rather than one at a time.
        context.dataStore.edit { preferences ->
            preferences[SERVER_URL_KEY] = serverUrl
            preferences[USERNAME_KEY] = username
            preferences[PASSWORD_KEY] = password
        }
    }

    /**
     * Emits null until saveCredentials has run, and again after clearCredentials.
     */
    val serverUrl: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[SERVER_URL_KEY]
        }

    val username: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[USERNAME_KEY]
        }

    val password: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[PASSWORD_KEY]
        }

    suspend fun saveJwtToken(token: String) {
        context.dataStore.edit { preferences ->
            preferences[JWT_TOKEN_KEY] = token
        }
    }

    suspend fun saveEmail(email: String) {
        context.dataStore.edit { preferences ->
            preferences[EMAIL_KEY] = email
        }
    }

    val jwtToken: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[JWT_TOKEN_KEY]
        }

    /**
     * An absent token comes back as an empty string here, unlike the jwtToken flow, which emits
     * null for the same state.
     */
    suspend fun getJwtTokenAsync(): String = context.dataStore.data
        .map { preferences ->
            preferences[JWT_TOKEN_KEY] ?: ""
        }
        .first()


    // Blocks the calling thread until the token has been read from the data store
    @Deprecated("請改用 suspend/Flow 版本", level = DeprecationLevel.WARNING)
    fun getJwtToken(): String {
        val value = runBlocking {
            context.dataStore.data
                .map { preferences ->
                    preferences[JWT_TOKEN_KEY] ?: ""
                }
                .first()
        }
        return value
    }

    /**
     * An absent e-mail reads as an empty string here, while the email flow below emits null for
     * the same state.
     */
    suspend fun getEmailAsync(): String = context.dataStore.data
        .map { preferences ->
            preferences[EMAIL_KEY] ?: ""
        }
        .first()

    val email: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[EMAIL_KEY]
        }

    // Blocks the calling thread until the e-mail has been read from the data store
    @Deprecated("請改用 suspend/Flow 版本", level = DeprecationLevel.WARNING)
    fun getEmail(): String {
        val value = runBlocking {
            context.dataStore.data
                .map { preferences ->
                    preferences[EMAIL_KEY] ?: ""
                }
                .first()
        }
        return value
    }

    /**
     * Delegates to the private helper, which does the work on the IO dispatcher.
     */
    suspend fun clearCredentials() {
        clearCredentialsInternal()
    }

    private suspend fun clearCredentialsInternal() {
        // The calling coroutine suspends until the edit finishes on the IO dispatcher. The token
        // and e-mail are removed along with the login fields, so getJwtTokenAsync and
        // getEmailAsync return empty strings afterwards. Removing a key that is already absent
        // does nothing.
        withContext(Dispatchers.IO) {
            context.dataStore.edit { preferences ->
                preferences.remove(SERVER_URL_KEY)
                preferences.remove(USERNAME_KEY)
                preferences.remove(PASSWORD_KEY)
                preferences.remove(JWT_TOKEN_KEY)
                preferences.remove(EMAIL_KEY)
            }
        }
    }
}
