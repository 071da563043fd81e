/*
 * Loads artists from a Navidrome server through a repository and keeps them, the DJ entries built
 * from them, and each artist's albums in private state flows. fetchArtists fills the DJ list with
 * one entry per artist and no livesets. A later fetchArtistAlbums call for one artist fills that
 * entry's livesets. It can only do so once fetchArtists has put that artist in the list.
 * resolveLivesetBySongId builds a single LivesetItem on demand and touches no state.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.Artist
import com.example.beatmonkey.crystal.data.DJItem
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LivesetViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Every load below goes through this repository, and each call returns a Result, never a
     * thrown error.
     */
    private val repository = LivesetRepository(NavidromeClient.apiService)

    private val _artists = MutableStateFlow<List<Artist>>(emptyList())

    private val _djs = MutableStateFlow<List<DJItem>>(emptyList())

    /**
     * Keyed by artist ID. Each update replaces the whole map, so the flow emits a new value.
     */
    private val _artistAlbumsMap = MutableStateFlow<Map<String, List<Album>>>(emptyMap())

    /**
     * Resolves a full LivesetItem from a song ID.
     * Returns null if the ID is blank, is an album ID, or the song can't be loaded.
     */
    suspend fun resolveLivesetBySongId(songId: String): LivesetItem? {
        // Album IDs ("al-...") are not resolved here
        if (songId.startsWith("al-") || songId.isBlank()) {
            // Album IDs and blank IDs both return null before any request is made.
            return null
        }
        val result = repository.getSong(songId)
        // A failed song lookup becomes null instead of an exception.
        val song = result.getOrNull() ?: return null
        // Falls back from the song's own cover art to its album ID, then to the song ID. For
        // example, no coverArt and albumId "a1" gives "a1".
        val coverArtId = song.coverArt ?: song.albumId ?: song.id
        // A blank title becomes the album name, or "Liveset" if there is none. A missing duration
        // becomes 3600.
        return LivesetItem(
            id         = song.id,
            title      = song.title.ifBlank { song.album ?: "Liveset" },
            djName     = song.artist ?: "Unknown DJ",
            albumTitle = song.album ?: "",
            year       = song.year?.toString() ?: "",
            duration   = (song.duration ?: 3600).toLong(),
            coverUrl   = NavidromeClient.getCoverArtUrl(coverArtId, 300),
            streamUrl  = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
        )
    }

    fun fetchLivesets() = fetchRecentAlbums()

    fun fetchArtists() {
        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.getArtists()
            // On failure, the artist and DJ lists keep their previous values.
            if (result.isSuccess) {
                val artistList = result.getOrNull() ?: emptyList()
                _artists.value = artistList
                
                // Map initial DJs
                val initialDJs = artistList.map { artist ->
                    DJItem(
                        id = artist.id,
                        name = artist.name,
                        mainGenre = "Livesets & Mixes",
                        setCount = artist.albumCount ?: 0,
                        coverUrl = NavidromeClient.getCoverArtUrl(artist.coverArt ?: artist.id, 300),
                        livesets = emptyList()
                    )
                }
                // Each DJ starts with empty livesets and a set count taken from albumCount, or 0
                // if that is missing.
                _djs.value = initialDJs
            }
            _isLoading.value = false
        }
    }

    /**
     * Loading flag, set while the artists are fetched.
     */
    private val _isLoading = MutableStateFlow(false)

    /**
     * fetchArtistAlbums — optional [onComplete] callback fired after the artistAlbumsMap
     * and, if the artist is in the DJ list, the DJ entry have been updated.
     */
    fun fetchArtistAlbums(artistId: String, onComplete: ((List<Album>) -> Unit)? = null) {
        viewModelScope.launch {
            val result = repository.getArtistAlbums(artistId)
            // A failed request counts as no albums. The map entry is then overwritten with an
            // empty list, and the callback receives an empty list.
            val albums = result.getOrNull() ?: emptyList()

            // 1. Update the raw artist-album map
            val newMap = _artistAlbumsMap.value.toMutableMap()
            newMap[artistId] = albums
            _artistAlbumsMap.value = newMap

            // 2. Enrich the DJ's entry so the carousel can render
            val currentDJs = _djs.value.toMutableList()
            // The index is -1 when the artist is not yet in the DJ list. In that case only the map
            // changes.
            val idx = currentDJs.indexOfFirst { it.id == artistId }
            if (idx != -1) {
                val dj = currentDJs[idx]
                // Makes one song request per album, one after another. Five albums mean five
                // requests before the DJ list is published.
                val livesetItems = albums.map { album ->
                    // Fetch songs for each album to get the real song ID for streaming
                    val albumSongs = repository.getAlbumSongs(album.id).getOrNull()
                    // The first song's ID is used for streaming. The album ID is used if the album
                    // has no songs or the request fails.
                    val realSongId = albumSongs?.firstOrNull()?.id ?: album.id
                    val streamUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to realSongId))
                    val coverUrl = NavidromeClient.getCoverArtUrl(album.coverArt ?: realSongId, 300)

                    LivesetItem(
                        id         = realSongId,
                        title      = album.title ?: album.name,
                        djName     = dj.name,
                        albumTitle = album.title ?: album.name,
                        year       = "",
                        duration   = (album.duration ?: 3600).toLong(),
                        coverUrl   = coverUrl,
                        streamUrl  = streamUrl
                    )
                }
                // With no albums the old set count stays, so albumCount 5 and an empty result
                // keeps 5. The livesets become empty.
                currentDJs[idx] = dj.copy(
                    setCount  = if (albums.isNotEmpty()) albums.size else dj.setCount,
                    livesets  = livesetItems
                )
                _djs.value = currentDJs
            }

            // 3. Notify caller after the state updates
            onComplete?.invoke(albums)
        }
    }

}
