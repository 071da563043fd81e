/*
 * Drives Google sign-in and per-track pin loading for the UI. loginWithGoogle runs one coroutine
 * that gets a Google ID token and trades it at the backend for a JWT and Subsonic credentials. It
 * then pings Navidrome with those credentials, stores the credentials and token, sets up the owner
 * session and publishes LoggedIn. Any failure along the way ends in AuthError with a sanitized
 * message, and diagnostics are updated at each step to show how far the flow got.
 * fetchPinsForTrack uses the JWT kept in memory by login, or the stored one, and drops results
 * from superseded requests.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.BeatmonkeyApiClient
import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.util.CoreSessionManager
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.GoogleAuthHelper
import com.example.beatmonkey.crystal.util.PendingDownloadStore
import com.example.beatmonkey.crystal.util.Sanitizer
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LivesetViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts as LoggedOut; loginWithGoogle moves it to Authenticating and then to exactly one of
     * LoggedIn or AuthError.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    /**
     * Each fetchPinsForTrack call takes the next value, and only a coroutine whose value is still
     * the latest may publish pins.
     */
    private val pinsRequestSeq = AtomicLong(0L)

    /**
     * Written only by a successful getPins whose request is still the latest, so an older track's
     * pins never overwrite a newer track's pins.
     */
    private val _currentTrackPins = MutableStateFlow<List<PinItem>>(emptyList())

    /**
     * Empty means no token in memory, and fetchPinsForTrack then falls back to the persisted
     * token.
     */
    private val _jwtToken = MutableStateFlow<String>("")
    
    /**
     * Kept so a new pins request can cancel the coroutine still running for the previous one.
     */
    private var pinsFetchJob: Job? = null

    fun loginWithGoogle(context: Context) {
        viewModelScope.launch {
            // Cleared first so flags from an earlier attempt do not mix with this one.
            DiagnosticsStore.resetAuthStatus()
            DebugLogger.log("ViewModel", "loginWithGoogle aangeroepen")
            DebugLogger.log("ViewModel", "AuthState -> Authenticating")
            _authState.value = AuthState.Authenticating
            DebugLogger.log("ViewModel", "Token ophalen via GoogleAuthHelper...")

            val tokenResult = GoogleAuthHelper.getGoogleIdToken(context)
            DebugLogger.log("ViewModel", "Token result: ${if (tokenResult.isSuccess) "OK" else "FAILED"}")
            tokenResult.onSuccess { idToken ->
                DebugLogger.log("ViewModel", "loginWithGoogleToken op backend aanroepen...")
                val start = System.currentTimeMillis()
                val responseResult = BeatmonkeyApiClient.loginWithGoogleToken(idToken)
                // Measures only the backend exchange, not the Google token step.
                val duration = System.currentTimeMillis() - start

                responseResult.onSuccess { response ->
                    DiagnosticsStore.recordApiEvent("loginWithGoogleToken", "OK", duration, code = 200)
                    DebugLogger.log("ViewModel", "Backend login met Google gelukt")

                    // Missing fields become empty strings, so the later checks only need
                    // isNotEmpty.
                    val jwtToken = response.jwtToken ?: ""
                    val email = response.email ?: ""

                    val subsonicUser = response.subsonicUser
                    val subsonicPass = response.subsonicPass

                    val authenticated = jwtToken.isNotEmpty()
                    val subsonicUserPresent = !subsonicUser.isNullOrBlank()
                    val subsonicPassPresent = !subsonicPass.isNullOrBlank()

                    // backendAuthenticated is true because the backend call itself succeeded, even
                    // when the JWT is empty.
                    DiagnosticsStore.updateAuthStatus(
                        backendAuthenticated = true,
                        jwtPresent = authenticated,
                        subsonicUserPresent = subsonicUserPresent,
                        subsonicPassPresent = subsonicPassPresent
                    )

                    // Both Subsonic fields are required and blank counts as missing. For example,
                    // a present user with a blank password fails here, before any ping is sent.
                    if (!subsonicUserPresent || !subsonicPassPresent) {
                        val errMsg = "Subsonic account niet gekoppeld aan Google login (ontbrekende Subsonic gebruikersnaam of wachtwoord)"
                        DebugLogger.log("GoogleAuth", "Login mislukt: $errMsg (userPresent=$subsonicUserPresent, passPresent=$subsonicPassPresent)")
                        DiagnosticsStore.updateAuthStatus(subsonicConfigValid = false, navidromePingSuccess = false)
                        _authState.value = AuthState.AuthError(errMsg)
                        // Ends the whole coroutine, so no token is saved and LoggedIn is never
                        // set.
                        return@launch
                    } else {
                        DebugLogger.log("GoogleAuth", "Navidrome verbinding testen (ping) voor geauthenticeerde gebruiker...")
                        // Credentials are saved only after this ping succeeds, so stored
                        // credentials are always ones that passed authentication.
                        val navidromeResult = NavidromeClient.testConnection(
                            "https://media-server.example",
                            subsonicUser!!,
                            subsonicPass!!
                        )

                        if (navidromeResult.isFailure) {
                            val err = Sanitizer.sanitize(
                                navidromeResult.exceptionOrNull()?.message ?: "Navidrome authenticatie mislukt"
                            )
                            DebugLogger.log("GoogleAuth", "Navidrome ping mislukt: $err")
                            DiagnosticsStore.updateAuthStatus(subsonicConfigValid = false, navidromePingSuccess = false)

                            // Network-level failures are matched by substrings of the sanitized
                            // message. A message containing "Unable to resolve host" gives the
                            // unreachable-server text. Any other error, such as a rejected
                            // password, gives the generic authentication text with the detail
                            // appended.
                            val displayError = if (err.contains("Unable to resolve host") ||
                                err.contains("Failed to connect") ||
                                err.contains("ConnectException")
                            ) {
                                "Navidrome server niet bereikbaar. Controleer je netwerkverbinding."
                            } else {
                                "Navidrome authenticatie mislukt: $err"
                            }
                            _authState.value = AuthState.AuthError(displayError)
                            return@launch
                        } else {
                            DebugLogger.log("GoogleAuth", "Navidrome authenticatie geslaagd")
                            NavidromeClient.preferencesManager.saveCredentials(
                                "https://media-server.example",
                                subsonicUser,
                                subsonicPass
                            )
                        }
                    }

                    // With an empty JWT, no session is set up and the owner is switched to null.
                    if (jwtToken.isNotEmpty()) {
                        _jwtToken.value = jwtToken
                        NavidromeClient.preferencesManager.saveJwtToken(jwtToken)

                        val session = CoreSessionManager.getInstance(context.applicationContext)
                        val sessionBootstrap = session.establishSessionFromLogin(jwtToken)
                        // The owner id comes from the JWT first. If that is null or blank, it
                        // falls back to the session's active owner, but only when bootstrap
                        // succeeded. A JWT with no owner and a failed bootstrap gives null.
                        val ownerId = session.extractOwnerIdFromJwt(jwtToken)?.takeIf { it.isNotBlank() }
                            ?: if (sessionBootstrap.isSuccess) session.getActiveOwnerId() else null
                        // Pending downloads resume only when the session was set up and an owner
                        // is known. Otherwise the owner is still switched, possibly to null.
                        if (sessionBootstrap.isSuccess && !ownerId.isNullOrBlank()) {
                            switchTrackMomentOwner(ownerId)
                            PendingDownloadStore.resumeForOwner(context.applicationContext, ownerId)
                        } else {
                            switchTrackMomentOwner(ownerId?.takeIf { it.isNotBlank() })
                        }
                    } else {
                        switchTrackMomentOwner(null)
                    }
                    if (email.isNotEmpty()) {
                        NavidromeClient.preferencesManager.saveEmail(email)
                    }

                    // Reached only after a successful Navidrome ping, so both flags turn true
                    // together just before LoggedIn.
                    DiagnosticsStore.updateAuthStatus(navidromePingSuccess = true, subsonicConfigValid = true)
                    _authState.value = AuthState.LoggedIn
                    // Receives the application context, as the session and download calls above
                    // do.
                    fetchData(context.applicationContext)
                }.onFailure { error ->
                    val err = error.message ?: "Inloggen met Google mislukt"
                    val sanitizedErr = Sanitizer.sanitize(err)
                    // Recorded with no status code, unlike the success path, since only a message
                    // is available here.
                    DiagnosticsStore.recordApiEvent("loginWithGoogleToken", "FAILED", duration, errorMessage = sanitizedErr)
                    DiagnosticsStore.updateAuthStatus(backendAuthenticated = false)
                    DebugLogger.log("ViewModel", "Backend login mislukt: $sanitizedErr")
                    _authState.value = AuthState.AuthError(sanitizedErr)
                }
            }.onFailure { error ->
                val err = error.message ?: "Google inloggen mislukt"
                val sanitizedErr = Sanitizer.sanitize(err)
                DebugLogger.log("ViewModel", "Fout in getGoogleIdToken: $sanitizedErr")
                DiagnosticsStore.updateAuthStatus(backendAuthenticated = false)
                _authState.value = AuthState.AuthError(sanitizedErr)
            }
        }
    }

    fun fetchPinsForTrack(trackId: String) {
        // Trimmed so " 42 " and "42" are the same request. A blank id returns without bumping the
        // sequence or cancelling the running job.
        val cleanId = trackId.trim()
        if (cleanId.isEmpty()) return
        if (!isTracklistTargetStillActive(cleanId)) return
        // The sequence is bumped before cancelling, so even a job that keeps running past cancel
        // sees a newer value and drops its result.
        val reqSeq = pinsRequestSeq.incrementAndGet()

        pinsFetchJob?.cancel()
        pinsFetchJob = viewModelScope.launch {
            // The in-memory JWT from login is preferred, and the stored token is read only when
            // that is empty.
            var token = _jwtToken.value.takeIf { it.isNotEmpty() }
                ?: NavidromeClient.preferencesManager.getJwtTokenAsync()
            // With no token anywhere, nothing is fetched and the current pin list stays as it is.
            if (token.isEmpty()) return@launch
            // Skip stale requests: a newer fetch started or the track is no longer active.
            if (reqSeq != pinsRequestSeq.get() || !isTracklistTargetStillActive(cleanId)) return@launch

            val result = BeatmonkeyApiClient.getPins(token, cleanId)
            // Checked again after the network call, since a newer request or a track change may
            // have happened while it ran. A failed result also leaves the previous pins in place.
            if (reqSeq != pinsRequestSeq.get() || !isTracklistTargetStillActive(cleanId)) return@launch
            result.onSuccess { pins -> _currentTrackPins.value = pins }
        }
    }

    companion object

}
