/*
 * Searches the library for albums and builds share links for recordings. searchServer publishes
 * album results into a state flow. createRecordingShareUrl resolves an id to one song, falling
 * back to a single-track album, and fetches an access token. It then asks the share identity
 * service for a recording id and turns that into a URL. After every suspending step it rechecks
 * that the sign-in captured at its start still holds.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.ShareIdentityClient
import com.example.beatmonkey.crystal.data.ShareRecordingRequest
import com.example.beatmonkey.crystal.data.buildRecordingShareUrl
import com.example.beatmonkey.crystal.data.isDefinitiveMissingSong
import com.example.beatmonkey.crystal.util.CoreSessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LivesetViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LivesetRepository(NavidromeClient.getApiService())

    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    // Search results (Albums from Navidrome)
    private val _searchResults = MutableStateFlow<List<Album>>(emptyList())

    companion object

    /**
     * A blank or whitespace-only query clears the results without a request. A failed search also
     * yields an empty list, so an error looks the same as no matches.
     */
    fun searchServer(query: String) {
        if (query.trim().isEmpty()) {
            _searchResults.value = emptyList()
            return
        }
        // We search for Albums in the Navidrome library
        viewModelScope.launch {
            val result = repository.search(query)
            _searchResults.value = if (result.isSuccess) {
                result.getOrNull()?.album ?: emptyList()
            } else {
                emptyList()
            }
        }
    }

    /**
     * Throws on any failure instead of returning a result. The session generation, username and
     * server URL are captured before the first suspension, so later checks compare against this
     * moment.
     */
    suspend fun createRecordingShareUrl(id: String, timestampSeconds: Long): String {
        val sessionManager = CoreSessionManager.getInstance(getApplication())
        val sessionGeneration = sessionManager.currentSessionGeneration()
        val signedInUsername = NavidromeClient.getPreferencesManager().username
        val signedInServerUrl = NavidromeClient.getPreferencesManager().serverUrl
        // Throws IllegalStateException if the user logged out, the session generation changed, or
        // the account or server switched. This keeps a link from being created for a different
        // session.
        fun ensureStillSignedIn() {
            check(
                authState.value is AuthState.LoggedIn &&
                    sessionManager.currentSessionGeneration() == sessionGeneration &&
                    NavidromeClient.getPreferencesManager().username == signedInUsername &&
                    NavidromeClient.getPreferencesManager().serverUrl == signedInServerUrl
            )
        }
        ensureStillSignedIn()
        val streamerSongResult = repository.getSong(id)
        val streamerSong = if (streamerSongResult.isSuccess) {
            val song = streamerSongResult.getOrThrow()
            // Guards against the server returning a different song than asked for.
            require(song.id == id)
            song
        } else {
            val error = streamerSongResult.exceptionOrNull()
            // Only errors that isDefinitiveMissingSong accepts reach the album fallback. Any other
            // failure is rethrown, and a null error becomes an IllegalStateException.
            if (!isDefinitiveMissingSong(error)) {
                throw error ?: IllegalStateException("Opname niet toegankelijk")
            }
            // Not a song: treat the id as an album and use its only track
            val tracks = repository.getAlbumFull(id).getOrThrow().second
            // An album with zero tracks or several tracks, e.g. twelve, throws because no single
            // recording can be chosen.
            tracks.singleOrNull() ?: throw IllegalStateException("Kies een specifieke opname om te delen")
        }
        ensureStillSignedIn()
        
        val accessToken = sessionManager.getValidAccessToken()
        ensureStillSignedIn()
        require(accessToken.isNotBlank()) { "Inloggen vereist" }
        val response = ShareIdentityClient.getService().create(
            authorization = "Bearer $accessToken",
            request = ShareRecordingRequest(
                server_song_id = streamerSong.id
            )
        )
        ensureStillSignedIn()
        // A non-2xx response or a missing body leaves recordingId null, which the check below
        // turns into an exception.
        val recordingId = if (response.isSuccessful) response.body()?.recording_id else null

        check(recordingId != null) { "Deellink maken mislukt" }
        return buildRecordingShareUrl(recordingId, timestampSeconds)
    }

}
