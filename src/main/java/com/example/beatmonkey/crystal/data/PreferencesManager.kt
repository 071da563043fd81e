/*
 * Reads and writes the app's playback settings and login details in the preferences DataStore
 * reached through getDataStore(context). Each setting pairs a suspend save method, which writes its
 * keys inside one edit transaction, with a reader. That reader is either a Flow that emits again
 * whenever the stored preferences change, or a suspend getter that takes the current value once
 * and returns. Missing keys fall back to a default (false, 0, "order" or an empty string).
 * clearCredentials removes every login-related key and the saved playback positions in one edit.
 */
package com.example.beatmonkey.crystal.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import com.example.beatmonkey.crystal.util.CoreSessionManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persists credentials and related preferences (DataStore).
 *
 * [getServerUrl], [getUsername], [getPassword], [getJwtToken], [getEmail] and [getThemeId]
 * return an in-memory snapshot and fall back to a blocking DataStore read when it is empty.
 * [serverUrlFlow], [usernameFlow], [passwordFlow], [emailFlow] and [themeIdFlow] are the
 * reactive sources.
 */
class PreferencesManager(private val context: Context?) {

    /** User-settable theme ID, coerced to 0–3. */
    val themeIdFlow: Flow<Int> = context?.let {
        getDataStore(it).data.map { p -> (p[THEME_ID_KEY] ?: 0).coerceIn(0, 3) }
    } ?: kotlinx.coroutines.flow.flowOf(0)

    /**
     * Emits a new value on every DataStore change, and a missing key reads as false. With a null
     * context the flow emits a single false and completes.
     */
    val useLegacyShellFlow: Flow<Boolean> = context?.let {
        getDataStore(it).data.map { p -> p[USE_LEGACY_SHELL_KEY] ?: false }
    } ?: kotlinx.coroutines.flow.flowOf(false)

    suspend fun setUseLegacyShell(enabled: Boolean) {
        // Suspends until the edit is written and does nothing when context is null. Unlike the
        // credential setters, it touches no in-memory cache and never takes credentialsMutex.
        context?.let { getDataStore(it).edit { p -> p[USE_LEGACY_SHELL_KEY] = enabled } }
    }

    /**
     * Reads the persisted value directly, so right after saveCredentials the cache already holds
     * the new URL while this flow emits it only once the DataStore edit has finished.
     */
    val serverUrlFlow: Flow<String> = context?.let {
        getDataStore(it).data.map { p -> p[SERVER_URL_KEY] ?: "" }
    } ?: kotlinx.coroutines.flow.flowOf("")

    val usernameFlow: Flow<String> = context?.let {
        getDataStore(it).data.map { p -> p[USERNAME_KEY] ?: "" }
    } ?: kotlinx.coroutines.flow.flowOf("")

    val passwordFlow: Flow<String> = context?.let {
        getDataStore(it).data.map { p -> p[PASSWORD_KEY] ?: "" }
    } ?: kotlinx.coroutines.flow.flowOf("")

    /** Plain snapshots of [getServerUrl], [getUsername] and [getPassword]. */
    val serverUrl: String @JvmName("serverUrlValue") get() = getServerUrl()
    val username: String @JvmName("usernameValue") get() = getUsername()
    val password: String @JvmName("passwordValue") get() = getPassword()

    val jwtTokenFlow: Flow<String> = context?.let {
        getDataStore(it).data.map { p -> p[JWT_TOKEN_KEY] ?: "" }
    } ?: kotlinx.coroutines.flow.flowOf("")

    val emailFlow: Flow<String> = context?.let {
        getDataStore(it).data.map { p -> p[EMAIL_KEY] ?: "" }
    } ?: kotlinx.coroutines.flow.flowOf("")

    /**
     * The keys, caches, mutex and epoch live in the companion, so every PreferencesManager
     * instance shares one snapshot and one lock, whatever context each was built with.
     */
    companion object {
        val SERVER_URL_KEY = stringPreferencesKey("server_url")
        val USERNAME_KEY = stringPreferencesKey("username")
        val PASSWORD_KEY = stringPreferencesKey("password")
        val JWT_TOKEN_KEY = stringPreferencesKey("jwt_token")
        val EMAIL_KEY = stringPreferencesKey("email")
        val ALLOW_MOBILE_DOWNLOADS_KEY = booleanPreferencesKey("allow_mobile_downloads")

        /** Wi-Fi-only automatic downloads for favorites (global setting). */
        val AUTO_DOWNLOAD_FAVORITES_ON_WIFI_KEY =
            booleanPreferencesKey("auto_download_favorites_on_wifi")
        val THEME_ID_KEY = intPreferencesKey("theme_id")
        val USE_LEGACY_SHELL_KEY = booleanPreferencesKey("use_legacy_shell")
        private val PLAY_MODE_KEY = stringPreferencesKey("play_mode")
        private val BACKGROUND_PLAY_ENABLED_KEY = booleanPreferencesKey("background_play_enabled")

        // In-memory cache to prevent blocking runBlocking calls
        @Volatile private var cachedServerUrl: String = ""
        // For the string caches an empty string means "not loaded". A value that really is empty
        // is therefore read from DataStore again on every getter call.
        @Volatile private var cachedUsername: String = ""
        @Volatile private var cachedPassword: String = ""
        @Volatile private var cachedJwtToken: String = ""
        @Volatile private var cachedEmail: String = ""
        @Volatile private var cachedThemeId: Int = 0
        // Theme 0 is a real value, so this flag, not cachedThemeId itself, records whether the
        // theme was loaded or saved.
        @Volatile private var hasCachedThemeId: Boolean = false
        @Volatile private var cachedAutoDownloadFavoritesOnWifi: Boolean = false
        // The same idea as hasCachedThemeId: false is a real setting, so the flag marks whether
        // cachedAutoDownloadFavoritesOnWifi is valid.
        @Volatile private var hasCachedAutoDownloadFavoritesOnWifi: Boolean = false

        // Prevents logout from wiping a freshly saved login (reconciliation race).
        private val credentialsMutex = Mutex()
        // Counts login writes that carry a non-empty value. clearCredentialsInternal reads it
        // before its slow logout step and checks it again under the mutex.
        private val loginWriteEpoch = AtomicLong(0)
    }

    suspend fun saveCredentials(serverUrl: String, username: String, password: String) {
        // The mutex covers both the cache update and the DataStore edit, so a concurrent clear
        // cannot run between them.
        credentialsMutex.withLock {
            // Only a save with at least one non-empty field counts as a login. Saving three empty
            // strings leaves the epoch unchanged and does not cancel a pending logout.
            if (serverUrl.isNotEmpty() || username.isNotEmpty() || password.isNotEmpty()) {
                loginWriteEpoch.incrementAndGet()
            }
            // The cache is set before the edit, so the synchronous getters see the new values at
            // once without blocking.
            cachedServerUrl = serverUrl
            cachedUsername = username
            cachedPassword = password
            context?.let {
                getDataStore(it).edit { prefs ->
                    prefs[SERVER_URL_KEY] = serverUrl
                    prefs[USERNAME_KEY] = username
                    prefs[PASSWORD_KEY] = password
                }
            }
        }
    }

    /**
     * Persists a JWT and keeps it in the in-memory cache.
     */
    suspend fun saveJwtToken(token: String) {
        credentialsMutex.withLock {
            // A non-empty token counts as a login write, like in saveCredentials. An empty token
            // is written and cached but does not stop a logout.
            if (token.isNotEmpty()) {
                loginWriteEpoch.incrementAndGet()
            }
            cachedJwtToken = token
            context?.let {
                getDataStore(it).edit { prefs ->
                    prefs[JWT_TOKEN_KEY] = token
                }
            }
        }
    }

    /**
     * Persists the user's email.
     */
    suspend fun saveEmail(email: String) {
        credentialsMutex.withLock {
            if (email.isNotEmpty()) {
                loginWriteEpoch.incrementAndGet()
            }
            cachedEmail = email
            context?.let {
                getDataStore(it).edit { prefs ->
                    prefs[EMAIL_KEY] = email
                }
            }
        }
    }

    /**
     * In-memory JWT snapshot only (no DataStore I/O); call [getJwtToken] when a persisted
     * read is needed.
     */
    fun getCachedJwtToken(): String = cachedJwtToken

    /**
     * Clears only the in-memory JWT; the persisted value is kept.
     */
    fun clearJwtTokenInMemory() {
        // A later getJwtToken call finds the cache empty and reloads the persisted token. So this
        // only hides the token until the next blocking or async read.
        cachedJwtToken = ""
    }

    /**
     * Current JWT if present. Blocking when no cache warm (may touch DataStore on IO).
     * Prefer [getJwtTokenAsync] and cached [getCachedJwtToken] from coroutines.
     */
    fun getJwtToken(): String {
        // Fast path. An empty cached token always falls through to the blocking read.
        if (cachedJwtToken.isNotEmpty()) return cachedJwtToken
        return context?.let { ctx ->
            try {
                // runBlocking on Dispatchers.IO blocks the calling thread until the first
                // DataStore snapshot arrives. The value read, "" included, overwrites the cache.
                runBlocking(Dispatchers.IO) {
                    credentialsMutex.withLock {
                        getDataStore(ctx).data.first().let { prefs ->
                            val token = prefs[JWT_TOKEN_KEY] ?: ""
                            cachedJwtToken = token
                            token
                        }
                    }
                }
            } catch (e: Exception) {
                // On a read failure this returns whatever the cache holds at that moment, which is
                // normally "" because the fast path was not taken.
                cachedJwtToken
            }
        } ?: ""
    }

    suspend fun getJwtTokenAsync(): String {
        if (cachedJwtToken.isNotEmpty()) return cachedJwtToken
        return context?.let { ctx ->
            try {
                // Only a present key updates the cache. A missing key returns "" and leaves the
                // cache as it is, and any exception also yields "".
                context?.let { getDataStore(it).data.first()[JWT_TOKEN_KEY]?.also { t -> cachedJwtToken = t } } ?: ""
            } catch (e: Exception) {
                ""
            }
        } ?: ""
    }

    /**
     * Works the same way as getJwtToken, applied to the email key.
     */
    fun getEmail(): String {
        if (cachedEmail.isNotEmpty()) return cachedEmail
        return context?.let { ctx ->
            try {
                runBlocking(Dispatchers.IO) {
                    getDataStore(ctx).data.first().let { prefs ->
                        val email = prefs[EMAIL_KEY] ?: ""
                        cachedEmail = email
                        email
                    }
                }
            } catch (e: Exception) {
                cachedEmail
            }
        } ?: ""
    }

    suspend fun getEmailAsync(): String {
        if (cachedEmail.isNotEmpty()) return cachedEmail
        return context?.let { ctx ->
            try {
                // Works the same way as getJwtTokenAsync: only a stored email is cached, and both
                // a missing key and a failure give "".
                context?.let { getDataStore(it).data.first()[EMAIL_KEY]?.also { e -> cachedEmail = e } } ?: ""
            } catch (e: Exception) {
                ""
            }
        } ?: ""
    }

    /**
     * Logs out the core session, then clears the stored server URL, credentials, JWT and email.
     *
     * When [expectedGeneration] is supplied, nothing is cleared if the session generation
     * changed meanwhile. Clearing is also skipped when a login was written since the call
     * started ([loginWriteEpoch]), so an in-flight logout cannot wipe a new login.
     */
    suspend fun clearCredentials(expectedGeneration: Long? = null) {
        // With a null context there is no core session. Core logout is then skipped, and only the
        // in-memory caches are cleared because the DataStore edit also needs a context.
        val coreSession = context?.let { ctx ->
            CoreSessionManager.getInstance(ctx.applicationContext)
        }
        // clearCredentialsInternal takes the session as a parameter, so the same clearing rules
        // run with any CoreSessionManager or with none.
        clearCredentialsInternal(coreSession, expectedGeneration)
    }

    internal suspend fun clearCredentialsInternal(
        coreSession: CoreSessionManager?,
        expectedGeneration: Long? = null,
    ) {
        // The epoch is snapshotted before the logout. Example: the start reads 5,
        // saveJwtToken("abc") runs during logout and bumps it to 6, then the check under the lock
        // sees 6 ≠ 5 and nothing is cleared.
        val epochAtStart = loginWriteEpoch.get()
        coreSession?.let { cs ->
            try {
                // The logout runs outside the mutex, so saves are not held up while it is in
                // progress.
                cs.logout(expectedGeneration = expectedGeneration)
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
            }
            // Stops before taking the lock when the generation no longer matches
            // expectedGeneration. When expectedGeneration is null this check never stops the
            // clear.
            if (expectedGeneration != null && cs.getCurrentGeneration() != expectedGeneration) return
        }
        credentialsMutex.withLock {
            // The generation is checked again under the lock, because it can change while this
            // call waits for the mutex.
            if (coreSession != null && expectedGeneration != null &&
                coreSession.getCurrentGeneration() != expectedGeneration
            ) return@withLock
            if (loginWriteEpoch.get() != epochAtStart) return@withLock
            // The caches are wiped before the disk edit. If the edit then throws, the getters
            // reload the still-persisted values from DataStore.
            cachedServerUrl = ""
            cachedUsername = ""
            cachedPassword = ""
            cachedJwtToken = ""
            cachedEmail = ""
            context?.let {
                getDataStore(it).edit { prefs: MutablePreferences ->
                    prefs.remove(SERVER_URL_KEY)
                    prefs.remove(USERNAME_KEY)
                    prefs.remove(PASSWORD_KEY)
                    prefs.remove(JWT_TOKEN_KEY)
                    prefs.remove(EMAIL_KEY)
                    // Along with the credentials, the edit removes every key written by
                    // savePlaybackPosition, since they all share the "pos_" prefix.
                    // Drop saved playback positions ("pos_<mediaId>")
                    prefs.asMap().keys
                        .filter { key -> key.name.startsWith("pos_") }
                        .forEach { key -> prefs.remove(key) }
                }
            }
        }
    }

    /**
     * The async getters read on the caller's dispatcher without blocking. The value read, ""
     * included, is cached, and an error returns "" without touching the cache.
     */
    suspend fun getServerUrlAsync(): String {
        if (cachedServerUrl.isNotEmpty()) return cachedServerUrl
        return context?.let {
            try {
                (getDataStore(it).data.first()[SERVER_URL_KEY] ?: "").also { v -> cachedServerUrl = v }
            } catch (e: Exception) {
                ""
            }
        } ?: ""
    }

    suspend fun getUsernameAsync(): String {
        if (cachedUsername.isNotEmpty()) return cachedUsername
        return context?.let {
            try {
                (getDataStore(it).data.first()[USERNAME_KEY] ?: "").also { v -> cachedUsername = v }
            } catch (e: Exception) {
                ""
            }
        } ?: ""
    }

    suspend fun getPasswordAsync(): String {
        if (cachedPassword.isNotEmpty()) return cachedPassword
        return context?.let {
            try {
                (getDataStore(it).data.first()[PASSWORD_KEY] ?: "").also { v -> cachedPassword = v }
            } catch (e: Exception) {
                ""
            }
        } ?: ""
    }

    /**
     * Cached server URL snapshot (may be empty before warm-up). Prefer [serverUrlFlow] in UI.
     * Blocking when cache is empty — avoid on main thread; use [getServerUrlAsync] from coroutines.
     */
    fun getServerUrl(): String {
        if (cachedServerUrl.isNotEmpty()) return cachedServerUrl
        return context?.let { ctx ->
            try {
                runBlocking(Dispatchers.IO) {
                    // A missing key becomes "" in both the cache and the result.
                    getDataStore(ctx).data.first()[SERVER_URL_KEY].also { cachedServerUrl = it ?: "" } ?: ""
                }
            } catch (e: Exception) {
                cachedServerUrl
            }
        } ?: ""
    }

    fun getUsername(): String {
        if (cachedUsername.isNotEmpty()) return cachedUsername
        return context?.let { ctx ->
            try {
                runBlocking(Dispatchers.IO) {
                    getDataStore(ctx).data.first()[USERNAME_KEY].also { cachedUsername = it ?: "" } ?: ""
                }
            } catch (e: Exception) {
                cachedUsername
            }
        } ?: ""
    }

    fun getPassword(): String {
        if (cachedPassword.isNotEmpty()) return cachedPassword
        return context?.let { ctx ->
            try {
                runBlocking(Dispatchers.IO) {
                    getDataStore(ctx).data.first()[PASSWORD_KEY].also { cachedPassword = it ?: "" } ?: ""
                }
            } catch (e: Exception) {
                cachedPassword
            }
        } ?: ""
    }

    /**
     * Each position is stored under "pos_" plus the mediaId, so media 42 uses "pos_42". Write
     * failures are silently dropped.
     */
    suspend fun savePlaybackPosition(mediaId: String, positionMs: Long) {
        context?.let {
            try {
                getDataStore(it).edit { prefs ->
                    val key = longPreferencesKey("pos_$mediaId")
                    prefs[key] = positionMs
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Blocks the caller until the first snapshot is read, since no dispatcher is given. An unknown
     * mediaId or a read error both give 0.
     */
    fun getPlaybackPosition(mediaId: String): Long = runBlocking {
        context?.let {
            try {
                val key = longPreferencesKey("pos_$mediaId")
                getDataStore(it).data.first()[key] ?: 0L
            } catch (e: Exception) {
                0L
            }
        } ?: 0L
    }

    /** App color theme 0–3 (see [THEME_ID_KEY]). */
    suspend fun saveThemeId(themeId: Int) {
        // Out-of-range IDs are clamped to 0–3, so saveThemeId(5) stores and caches 3. The cache
        // and flag are set before the write, so getThemeId returns the new value without I/O.
        val id = themeId.coerceIn(0, 3)
        cachedThemeId = id
        hasCachedThemeId = true
        context?.let {
            getDataStore(it).edit { prefs ->
                prefs[THEME_ID_KEY] = id
            }
        }
    }

    fun getThemeId(): Int {
        // Once the flag is set the cached value is returned without I/O, even when it is 0.
        if (hasCachedThemeId) return cachedThemeId
        return context?.let { ctx ->
            try {
                runBlocking(Dispatchers.IO) {
                    val v = getDataStore(ctx).data.first()[THEME_ID_KEY] ?: 0
                    cachedThemeId = v
                    hasCachedThemeId = true
                    v
                }
            } catch (e: Exception) {
                // A read failure returns 0 and leaves the flag unset, so the next call tries
                // DataStore again.
                0
            }
        } ?: 0
    }

    suspend fun setAutoDownloadFavoritesOnWifi(enabled: Boolean) {
        // The cache and flag are set before the write, so later async reads skip DataStore even
        // while the edit is still pending.
        cachedAutoDownloadFavoritesOnWifi = enabled
        hasCachedAutoDownloadFavoritesOnWifi = true
        context?.let {
            getDataStore(it).edit { prefs ->
                prefs[AUTO_DOWNLOAD_FAVORITES_ON_WIFI_KEY] = enabled
            }
        }
    }

    /** Reactive source for Wi-Fi-only automatic downloads for favorites. */
    val autoDownloadFavoritesOnWifiFlow: Flow<Boolean> = context?.let {
        // A missing key reads as false. With a null context the flow emits a single false.
        getDataStore(it).data.map { p -> p[AUTO_DOWNLOAD_FAVORITES_ON_WIFI_KEY] ?: false }
    } ?: kotlinx.coroutines.flow.flowOf(false)

    suspend fun getAutoDownloadFavoritesOnWifiAsync(): Boolean {
        if (hasCachedAutoDownloadFavoritesOnWifi) return cachedAutoDownloadFavoritesOnWifi
        return context?.let {
            try {
                val v = getDataStore(it).data.first()[AUTO_DOWNLOAD_FAVORITES_ON_WIFI_KEY] ?: false
                cachedAutoDownloadFavoritesOnWifi = v
                hasCachedAutoDownloadFavoritesOnWifi = true
                v
            } catch (e: Exception) {
                // An error returns false without setting the flag, so a later call reads DataStore
                // again instead of keeping the fallback.
                false
            }
        } ?: false
    }

    /**
     * 啟用自動下載收藏歌曲開關
     */
    suspend fun saveAutoDownloadFavoritesOnWifiEnabled(enabled: Boolean) = setAutoDownloadFavoritesOnWifi(enabled)

    suspend fun savePlayMode(playMode: String) {
        context?.let { getDataStore(it).edit { preferences -> preferences[PLAY_MODE_KEY] = playMode } }
    }

    /**
     * An unsaved mode reads as "order". Any other string passed to savePlayMode is stored and
     * emitted unchanged.
     */
    val playMode: Flow<String> = context?.let {
        getDataStore(it).data.map { preferences -> preferences[PLAY_MODE_KEY] ?: "order" }
    } ?: flowOf("order")

    suspend fun saveBackgroundPlayEnabled(enabled: Boolean) {
        context?.let { getDataStore(it).edit { preferences -> preferences[BACKGROUND_PLAY_ENABLED_KEY] = enabled } }
    }

    val backgroundPlayEnabled: Flow<Boolean> = context?.let {
        getDataStore(it).data.map { preferences -> preferences[BACKGROUND_PLAY_ENABLED_KEY] ?: false }
    } ?: flowOf(false)
}

/** The app's main preferences DataStore (one per process, on the application context). */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

fun getDataStore(context: Context): DataStore<Preferences> = context.settingsDataStore
