/*
 * Manages login and a backend JWT for the Liveset screen, and uses that token to add pins, read
 * pins and report plays. Login runs in order: it checks the input, tests the Subsonic connection,
 * saves the credentials, then opens a backend session whose token fills _jwtToken and the
 * preferences. The other methods take the in-memory token, or the stored one when it is empty, so
 * they keep working after a restart. With no token at all they quietly do nothing or return an
 * empty map.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.BeatmonkeyApiClient
import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.util.CoreSessionManager
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.PendingDownloadStore
import com.example.beatmonkey.crystal.util.Sanitizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LivesetViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    /**
     * Starts as LoggedOut. Login moves it to Authenticating, then to AuthError or LoggedIn.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    /**
     * An empty string means no token is held in memory, so callers fall back to the stored token.
     */
    private val _jwtToken = MutableStateFlow("")

    /**
     * Runs in the background and ignores any failure. On success it reloads the pins for the same
     * track.
     */
    fun addPinForCurrentTrack(trackId: String, timestampSec: Double, label: String? = null) {
        viewModelScope.launch {
            // The stored token is read only when the in-memory value is empty.
            val token = _jwtToken.value.ifEmpty { NavidromeClient.preferencesManager.getJwtTokenAsync() }
            if (token.isEmpty()) {
                return@launch
            }
            BeatmonkeyApiClient.addPin(token, trackId, timestampSec, label)
                .onSuccess {
                    fetchPinsForTrack(trackId)
                }
        }
    }

    /**
     * For ["a", "", "a", "b"], one request goes to "a" and then one to "b", in that order. Tracks
     * whose call fails or returns no pins are left out, and LinkedHashMap keeps the input order.
     */
    suspend fun fetchPinsForSetIds(trackIds: List<String>): Map<String, List<PinItem>> {
        val ids = trackIds
            .filter { it.isNotBlank() }
            .distinct()
        if (ids.isEmpty()) return emptyMap()
        val token = _jwtToken.value.ifEmpty { NavidromeClient.preferencesManager.getJwtTokenAsync() }
        if (token.isEmpty()) return emptyMap()
        val result = LinkedHashMap<String, List<PinItem>>()
        for (id in ids) {
            BeatmonkeyApiClient.getPins(token, id)
                .onSuccess { pins ->
                    if (pins.isNotEmpty()) result[id] = pins
                }
        }
        return result
    }

    /**
     * Sends a single play report in the background. Its result is never checked.
     */
    fun trackPlay(
        trackId: String,
        durationSec: Long? = null,
        trackTitle: String? = null,
        artist: String? = null,
        listenDurationSec: Double = 0.0,
        listenPositionSec: Double = 0.0,
        completed: Boolean = false,
    ) {
        viewModelScope.launch {
            val token = _jwtToken.value.ifEmpty { NavidromeClient.preferencesManager.getJwtTokenAsync() }
            if (token.isEmpty()) return@launch
            BeatmonkeyApiClient.trackPlay(
                token = token,
                trackId = trackId,
                durationSec = durationSec,
                trackTitle = trackTitle,
                artist = artist,
                listenDurationSec = listenDurationSec,
                listenPositionSec = listenPositionSec,
                completed = completed,
            )
        }
    }

    private suspend fun saveJwtToken(token: String) {
        NavidromeClient.preferencesManager.saveJwtToken(token)
    }

    fun login(serverUrl: String, user: String, pass: String) {
        viewModelScope.launch {
            // Clears flags left by an earlier attempt before the new ones are recorded.
            DiagnosticsStore.resetAuthStatus()
            _authState.value = AuthState.Authenticating
            val hasUser = user.isNotBlank()
            val hasPass = pass.isNotBlank()
            DiagnosticsStore.updateAuthStatus(
                hasUsername = hasUser,
                hasPassword = hasPass
            )
            // Blank input stops here, before any network call is made.
            if (!hasUser || !hasPass) {
                DebugLogger.log("Auth", "Inloggen mislukt: lege gebruikersnaam of wachtwoord")
                _authState.value = AuthState.AuthError("Vul zowel gebruikersnaam als wachtwoord in")
                return@launch
            }
            // stap 1: server + subsonic authenticatie
            val connResult = NavidromeClient.testConnection(serverUrl, user, pass)
            if (connResult.isFailure) {
                val e = connResult.exceptionOrNull()
                val rawMsg = e?.message ?: "Inloggen mislukt"
                // The message is sanitized before it is matched below and shown to the user.
                val message = Sanitizer.sanitize(rawMsg)
                DiagnosticsStore.updateAuthStatus(
                    serverOk = false,
                    authOk = false
                )
                // Any of the three connection-error substrings gives the same network message. For
                // example, "Failed to connect to host" becomes "Server niet bereikbaar…", and any
                // other text is added after "Inloggen mislukt:".
                val friendly = when {
                    message.contains("Unable to resolve host") -> "Server niet bereikbaar. Controleer je netwerkverbinding."
                    message.contains("Failed to connect") -> "Server niet bereikbaar. Controleer je netwerkverbinding."
                    message.contains("ConnectException") -> "Server niet bereikbaar. Controleer je netwerkverbinding."
                    else -> "Inloggen mislukt: $message"
                }
                DebugLogger.log("Auth", "Subsonic inloggen mislukt: $friendly")
                _authState.value = AuthState.AuthError(friendly)
                return@launch
            }
            // stap 2: Subsonic-credentials opslaan
            NavidromeClient.preferencesManager.saveCredentials(serverUrl, user, pass)
            DiagnosticsStore.updateAuthStatus(
                serverOk = true,
                authOk = true
            )
            DebugLogger.log("Auth", "Subsonic inloggen geslaagd")

            // stap 3: Beatmonkey backend-sessie bootstrappen via shared credentials
            val context = getApplication<Application>()
            val sessionManager = CoreSessionManager.getInstance(context)
            val sessionResult = sessionManager.loginWithPassword(user, pass)
            // When this step fails, the Subsonic credentials are already saved and diagnostics
            // report success, yet the state becomes AuthError.
            if (sessionResult.isFailure) {
                val e = sessionResult.exceptionOrNull()
                val message = e?.message ?: "Backend-sessie mislukt"
                DebugLogger.log("Auth", "Backend-sessie mislukt: $message")
                _authState.value = AuthState.AuthError("Backend-sessie mislukt: log opnieuw in")
                return@launch
            }

            // Failure has already returned above, so this yields the token.
            val backendToken = sessionResult.getOrThrow()
            // The token is set in memory first, so the other methods can use it without waiting
            // for the save.
            _jwtToken.value = backendToken
            saveJwtToken(backendToken)
            // een lege owner-id uit de JWT valt terug op de actieve owner
            val ownerId = sessionManager.extractOwnerIdFromJwt(backendToken)?.takeIf { it.isNotBlank() }
                ?: sessionManager.getActiveOwnerId()
            // This is called even when ownerId is null. Pending downloads resume only when the
            // owner id is not blank.
            switchTrackMomentOwner(ownerId)
            if (!ownerId.isNullOrBlank()) {
                PendingDownloadStore.resumeForOwner(context, ownerId)
            }

            // LoggedIn is set before fetchData runs.
            _authState.value = AuthState.LoggedIn
            fetchData(context)
        }
    }
}
