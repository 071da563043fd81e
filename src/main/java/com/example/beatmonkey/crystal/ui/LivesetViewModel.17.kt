package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Holds, among others, the entry points that open a shared recording, a shared set or a share link.
class LivesetViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LivesetRepository(NavidromeClient.apiService)

    val authState: StateFlow<AuthState> = _authState.asStateFlow()
    private val _pendingPlayRequest = MutableStateFlow<PendingPlayRequest?>(null)

    private data class ObservedPlaybackIdentity(
        val selectionId: String?,
        val songId: String?,
        val albumId: String?,
        val albumSongCount: Int?
    )

    // Job of the last opened shared link; opening a new one cancels it.
    private var sharedSetJob: Job? = null
    private var sharedSetRequested = false
    fun openSharedRecording(recordingId: String, timestampSeconds: Long? = null) {
        sharedSetRequested = true
        sharedSetJob?.cancel()
        sharedSetJob = viewModelScope.launch {
            // Throws when the login, session or account changed since the request started.
            fun checkAccount(
                manager: com.example.beatmonkey.crystal.util.CoreSessionManager,
                generation: Long,
                username: String?,
                serverUrl: String?
            ) {
                check(
                    authState.value is AuthState.LoggedIn &&
                        manager.currentSessionGeneration() == generation &&
                        NavidromeClient.preferencesManager.getUsername() == username &&
                        NavidromeClient.preferencesManager.getServerUrl() == serverUrl
                )
            }

            authState.first { state ->
                when (state) {
                    is AuthState.LoggedIn -> state.hasFullAccess
                    AuthState.LoggedOut -> true
                    AuthState.Loading -> false
                    is AuthState.Error -> false
                }
            }
            try {
                val coreManager = com.example.beatmonkey.crystal.util.CoreSessionManager
                    .getInstance(getApplication())
                val sessionGeneration = coreManager.currentSessionGeneration()
                val entryUsername = NavidromeClient.preferencesManager.getUsername()
                val entryServerUrl = NavidromeClient.preferencesManager.getServerUrl()
                require(com.example.beatmonkey.crystal.data.isRecordingId(recordingId))
                val token = coreManager.getValidAccessToken()
                checkAccount(coreManager, sessionGeneration, entryUsername, entryServerUrl)
                require(token.isNotBlank())

                val response = com.example.beatmonkey.crystal.data.ShareIdentityClient
                    .service
                    .resolve("Bearer $token", recordingId)
                val resolvedSongId = if (response.isSuccessful) response.body()?.song_id else null
                require(!resolvedSongId.isNullOrBlank())
                checkAccount(coreManager, sessionGeneration, entryUsername, entryServerUrl)

                val song = repository.getSong(resolvedSongId).getOrThrow()
                checkAccount(coreManager, sessionGeneration, entryUsername, entryServerUrl)
                require(song.id == resolvedSongId)
                val coverArtId = song.coverArt ?: song.albumId ?: song.id
                val liveset = LivesetItem(
                    id = song.id,
                    title = song.title,
                    dj = song.artist ?: "Unknown DJ",
                    album = song.album ?: "",
                    year = song.year?.toString() ?: "",
                    durationSeconds = song.duration?.toLong() ?: 3600L,
                    coverArtUrl = NavidromeClient.getCoverArtUrl(coverArtId, size = 300),
                    audioUrl = NavidromeClient.getAuthenticatedUrl(
                        endpoint = "stream",
                        params = mapOf("id" to song.id)
                    )
                )
                val startPositionMs = (
                    timestampSeconds?.coerceIn(0L, Long.MAX_VALUE / 1000L)
                    )?.times(1_000L)
                _pendingPlayRequest.value = PendingPlayRequest(liveset, startPositionMs, true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Toast.makeText(
                    getApplication(),
                    "Gedeelde opname niet beschikbaar of geen toegang",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    fun openSharedSet(setId: String, timestampSeconds: Long? = null) {
        sharedSetRequested = true
        sharedSetJob?.cancel()
        sharedSetJob = viewModelScope.launch {
            authState.first { state ->
                if (state is AuthState.LoggedIn && !state.hasFullAccess) {
                    true
                } else {
                    when (state) {
                        is AuthState.LoggedIn -> true
                        AuthState.LoggedOut -> true
                        is AuthState.Error -> true
                        AuthState.Loading -> false
                    }
                }
            }
            playAlbum(setId, timestampSeconds?.coerceAtLeast(0L))
        }
    }

    fun playAlbum(
        albumId: String,
        timestampSeconds: Long? = null,
        startPositionMs: Long? = null,
        openPlayer: Boolean = true
    ) {
        viewModelScope.launch {
            try {
                val startTimeMs = startPositionMs ?: timestampSeconds?.let { it * 1_000L }

                val resolved = com.example.beatmonkey.crystal.data.PairedCollectionResolver
                    .resolveAlbum(NavidromeClient.apiService, albumId)
                // Na de resolve-call opnieuw controleren: niet starten als er inmiddels is uitgelogd.
                if (authState.value !is AuthState.LoggedIn) return@launch
                val pID = resolved.playbackId
                val isShare = resolved.level ==
                    com.example.beatmonkey.crystal.data.CollectionLevel.RecordingId
                val title = resolved.songs.firstOrNull()?.title
                if (title == null) {
                    Toast.makeText(getApplication(), "Kon opname niet ophalen", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val albumName = resolved.songs.firstOrNull()?.album ?: title
                val coverId = resolved.songs.firstOrNull()?.coverArt
                    ?: resolved.songs.firstOrNull()?.albumId
                val liveset = if (isShare) {
                    val track = resolved.songs.firstOrNull()
                    LivesetItem(
                        id = track?.id ?: pID,
                        title = track?.title ?: albumName,
                        dj = track?.artist ?: albumName,
                        album = track?.title ?: albumName,
                        year = track?.year?.toString() ?: "",
                        durationSeconds = resolved.songs.sumOf { (it.duration ?: 0).toLong() }.takeIf { it > 0L } ?: 3600L,
                        coverArtUrl = null,
                        audioUrl = NavidromeClient.getAuthenticatedUrl(endpoint = "stream", params = mapOf("id" to pID)),
                        uploadDate = com.example.beatmonkey.crystal.util.DateFormatter.formatUploadDate(resolved.createdDate)
                    )
                } else {
                    LivesetItem(
                        id = pID,
                        title = title,
                        dj = resolved.songs.firstOrNull()?.album ?: title,
                        album = albumName,
                        year = resolved.year?.toString() ?: "",
                        durationSeconds = resolved.songs.sumOf { (it.duration ?: 0).toLong() }.takeIf { it > 0L } ?: 3600L,
                        coverArtUrl = coverId?.let { NavidromeClient.getCoverArtUrl(it, size = 300) },
                        audioUrl = null
                    )
                }
                _pendingPlayRequest.value = PendingPlayRequest(liveset, startTimeMs, openPlayer)
            } catch (e: Exception) {
                android.util.Log.e("LivesetViewModel", "Failed to play album", e)
                Toast.makeText(getApplication(), "Afspelen mislukt", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Speel een gedeelde opname af via zijn share-token. */
    fun playShare(shareToken: String, timestampSeconds: Long? = null) {
        viewModelScope.launch {
            try {
                val shared = PlaybackSourceResolver.resolveShare(
                    application = getApplication(),
                    apiService = NavidromeClient.apiService,
                    shareToken = shareToken,
                    serverUrl = NavidromeClient.preferencesManager.getServerUrl(),
                    username = NavidromeClient.preferencesManager.getUsername(),
                    password = NavidromeClient.preferencesManager.getPassword(),
                    accessGeneration = NavidromeClient.currentAccessGeneration()
                )
                if (shared.share.tracks.isEmpty()) {
                    Toast.makeText(getApplication(), "Kon opname niet ophalen", Toast.LENGTH_SHORT).show(); return@launch
                }
                val liveset = shared.share.tracks.first().let { t ->
                    LivesetItem(
                        id = t.id, title = t.title, dj = t.artist, album = t.title, year = "",
                        durationSeconds = shared.share.tracks.sumOf { it.duration.toLong() }.takeIf { it > 0L } ?: 3600L,
                        coverArtUrl = null,
                        audioUrl = shared.streamUrl
                    )
                }
                _pendingPlayRequest.value = PendingPlayRequest(liveset, timestampSeconds?.let { it * 1_000L }, true)
            } catch (e: Exception) {
                android.util.Log.e("LivesetViewModel", "playShare failed", e)
                Toast.makeText(getApplication(), "Kon opname niet ophalen", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun triggerShareDeepLink(shareToken: String, timestampSeconds: Long? = null) {
        playShare(shareToken, timestampSeconds)
    }

    companion object
}
