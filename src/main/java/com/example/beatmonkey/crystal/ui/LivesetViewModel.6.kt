/*
 * Resolves a track moment to a playable LivesetItem, using view-model state flows as local caches
 * before asking the repository over the network. The downloaded, favourite, current-set and
 * saved-playback flows are only read here, and every network branch builds a stream URL through
 * NavidromeClient. The first source that yields an item ends the search.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import kotlinx.coroutines.flow.MutableStateFlow

class LivesetViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Repository calls return Result values, so failures are skipped through onSuccess or
     * getOrNull rather than thrown.
     */
    private val repository = LivesetRepository(NavidromeClient.apiService)

    /**
     * Entries whose audioUrl starts with "file:" count as local copies and are preferred over
     * streaming.
     */
    private val _downloadedTracks = MutableStateFlow<List<LivesetItem>>(emptyList())

    private val _favoriteTracks = MutableStateFlow<List<LivesetItem>>(emptyList())

    /**
     * Matched against candidates by albumId, not by item id.
     */
    private val _savedPlaybackState = MutableStateFlow(SavedPlaybackState())

    /**
     * Null when no set is loaded. It is checked first, so resolving the set already playing needs
     * no network call.
     */
    private val _currentPlayingSet = MutableStateFlow<LivesetItem?>(null)

    /**
     * Finds a playable item for a track moment by trying, in order: the current set, downloaded
     * tracks, songs, albums, favourites, the saved playback state and share tokens, and finally
     * falls back to streaming the first candidate id.
     */
    private suspend fun resolveMomentPlayableItem(moment: TrackMomentSnapshot, candidateIds: List<String>): LivesetItem? {
        // The return inside let exits the whole resolver, not just the lambda.
        _currentPlayingSet.value?.takeIf { it.id in candidateIds }?.let { return it }
        _downloadedTracks.value.firstOrNull { it.id in candidateIds && it.audioUrl.startsWith("file:") }?.let { return it }
        // Ids starting with "al-" are not looked up as songs. For example, with ["al-7", "s-3"]
        // only "s-3" reaches getSong, and the first success returns immediately.
        candidateIds.forEach { id ->
            if (!id.startsWith("al-")) {
                repository.getSong(id).onSuccess { song ->
                    return LivesetItem(
                        id = song.id,
                        title = song.title.ifBlank { moment.setTitle ?: "Liveset" },
                        artist = song.artist ?: moment.djName ?: "Unknown DJ",
                        album = song.album ?: moment.setTitle ?: "",
                        year = song.year?.toString() ?: "",
                        durationSeconds = song.duration?.toLong() ?: 3600L,
                        coverUrl = NavidromeClient.getCoverArtUrl(song.coverArt ?: song.albumId ?: song.id, 300),
                        audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
                    )
                }
            }
        }
        // Every id, including song ids that just failed, is tried as an album. The track is picked
        // by trimmed mediaId, then trimmed setId, then the first song. An empty album exits only
        // the lambda, so the loop moves on to the next id.
        candidateIds.forEach { id ->
            repository.getAlbumFull(id).onSuccess { (album, songs) ->
                val song = songs.firstOrNull { it.id == moment.mediaId.trim() }
                    ?: songs.firstOrNull { it.id == moment.setId.trim() }
                    ?: songs.firstOrNull()
                    ?: return@onSuccess
                // A downloaded copy of the chosen track wins over building a stream URL.
                val downloaded = _downloadedTracks.value.firstOrNull { it.id == song.id && it.audioUrl.startsWith("file:") }
                if (downloaded != null) return downloaded
                return LivesetItem(
                    id = song.id,
                    title = song.title.ifEmpty { album.name },
                    artist = song.artist ?: album.artist ?: moment.djName ?: "Unknown DJ",
                    album = album.name,
                    year = album.year?.toString() ?: "",
                    durationSeconds = (song.duration ?: album.duration ?: 3600).toLong(),
                    coverUrl = NavidromeClient.getCoverArtUrl(song.coverArt ?: album.coverArt ?: song.albumId ?: song.id, 300),
                    audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
                )
            }
        }
        _favoriteTracks.value.firstOrNull { it.id in candidateIds }?.let { return it }
        // A saved item with an empty audioUrl is ignored. A kept "file:" URL is reused, and any
        // other URL is rebuilt as a fresh authenticated stream URL.
        _savedPlaybackState.value.takeIf { it.albumId in candidateIds }?.toLivesetItem()
            ?.takeIf { it.audioUrl.isNotEmpty() }?.let { saved ->
                return saved.copy(audioUrl = if (saved.audioUrl.startsWith("file:")) saved.audioUrl else NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to saved.id)))
            }
        // Tokens are tried in order, and a failed resolve becomes null so the next token is tried.
        val resolvedSong = candidateIds.firstNotNullOfOrNull { token ->
            repository.resolveShareToken(token).getOrNull()
        } ?: run {
            // candidateIds must be non-empty here, because first() throws on an empty list.
            val fallbackToken = candidateIds.first()
            return LivesetItem(
                id = fallbackToken,
                title = (moment.setTitle?.takeIf { it.isNotBlank() } ?: "Liveset"),
                artist = moment.djName?.takeIf { it.isNotBlank() } ?: "Beatmonkey",
                album = moment.setTitle?.takeIf { it.isNotBlank() } ?: "",
                year = "",
                durationSeconds = 3600L,
                coverUrl = NavidromeClient.getCoverArtUrl(fallbackToken, 300),
                audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to fallbackToken))
            )
        }
        // Uses the same defaults as the song branch, except that the title falls back only when it
        // is empty, not when it is blank.
        return LivesetItem(
            id = resolvedSong.id,
            title = resolvedSong.title.ifEmpty { moment.setTitle ?: "Liveset" },
            artist = resolvedSong.artist ?: moment.djName ?: "Unknown DJ",
            album = resolvedSong.album ?: moment.setTitle ?: "",
            year = resolvedSong.year?.toString() ?: "",
            durationSeconds = resolvedSong.duration?.toLong() ?: 3600L,
            coverUrl = NavidromeClient.getCoverArtUrl(resolvedSong.coverArt ?: resolvedSong.albumId ?: resolvedSong.id, 300),
            audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to resolvedSong.id))
        )
    }
}
