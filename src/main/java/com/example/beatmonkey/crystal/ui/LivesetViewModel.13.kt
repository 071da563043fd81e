/*
 * Backs the liveset screens with observable state: festival-grouped discover albums, a selected
 * DJ's detail, a per-album tracklist cache and artist merging. Each public fetch method launches
 * in viewModelScope, calls the repository or a Retrofit service, and publishes results by
 * assigning new values to MutableStateFlow fields. Observers therefore only ever see complete
 * lists or maps. fetchDiscoverAlbums uses extractFestivalName to pick group keys and
 * fetchFestivalLogo to build each group's logo URL. Failures are absorbed and surface as null,
 * empty lists or a false callback rather than propagating.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.DJDetailResponse
import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.RetrofitClient
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class LivesetViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LivesetRepository(NavidromeClient.apiService)

    /**
     * Replaced wholesale by fetchDiscoverAlbums, and only after every group's logo URL has been
     * built.
     */
    private val _festivalGroups = MutableStateFlow<List<FestivalGroup>>(emptyList())
    // Discover & DJ Detail State
    private val _discoverAlbums = MutableStateFlow<List<Album>>(emptyList())
    private val _isDiscoverLoading = MutableStateFlow(false)
    private val _selectedDJDetail = MutableStateFlow<DJDetailResponse?>(null)
    private val _isDJDetailLoading = MutableStateFlow(false)
    // Album tracklists cache (albumId → liveset items)
    private val _albumSongsMap = MutableStateFlow<Map<String, List<LivesetItem>>>(emptyMap())
    // Festival logo cache busters, keyed by lowercased festival name
    private val festivalLogoCacheBusters = ConcurrentHashMap<String, Long>()
    
    fun fetchDJDetail(djName: String) {
        viewModelScope.launch {
            _isDJDetailLoading.value = true
            // Clearing the previous detail before the request keeps a view from showing the
            // earlier DJ while the new one loads. On failure it stays null.
            _selectedDJDetail.value = null
            
            try {
                val response = RetrofitClient.discoveryApiService.getDJDetail(djName)
                _selectedDJDetail.value = response
            } catch (e: Exception) {
                // The exception is only printed, so callers learn of a failure solely from the
                // detail still being null once loading ends.
                e.printStackTrace()
            } finally {
                _isDJDetailLoading.value = false
            }
        }
    }

    fun mergeArtists(
        targetArtist: DJSummary,
        sourceArtists: List<DJSummary>,
        onComplete: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // The local list is edited only when the repository reports success, so a failed
                // merge leaves the UI list untouched.
                val success = repository.mergeArtists(targetArtist, sourceArtists)

                // Sources are removed by name, then the target is matched by id. For example,
                // merging B and C into A drops B and C and replaces A's entry with targetArtist.
                // If no entry with A's id remains, targetArtist is appended at the end.
                if (success) {
                    // Update UI: Remove source artists, Rename target if needed
                    val currentList = _djGroups.value.toMutableList()

                    // 1. Remove sources
                    currentList.removeAll { it.name in sourceArtists.map { source -> source.name } }

                    // 2. Update target (find it in list or add it if was a source matches)
                    val targetIdx = currentList.indexOfFirst { it.id == targetArtist.id }
                    
                    if (targetIdx != -1) {
                        // Target exists in list, update it to the targetArtist's state (which should be newName)
                        currentList[targetIdx] = targetArtist
                    } else {
                         // Target was not in list? Re-add it.
                        currentList.add(targetArtist)
                         // Ensure it's not duplicated if it was in sourceArtists (sanity check done by removal above)
                    }

                    // Assigning a new list, rather than mutating the old one, is what makes the
                    // StateFlow emit.
                    _djGroups.value = currentList
                    onComplete(true, "Artists merged successfully")
                } else {
                    onComplete(false, "Failed to merge artists (server error)")
                }
            } catch (e: Exception) {
                // Exceptions from the repository call also end here. Because viewModelScope runs
                // on the main dispatcher, onComplete is invoked on the main thread.
                onComplete(false, "Error: ${e.message}")
            }
        }
    }



    // --- LIVESET RE-DESIGN HELPERS ---

    fun extractFestivalName(albumName: String, artistName: String = ""): String {
        // High-fidelity mapping for the "Liveset" branding
        val map = listOf(
            "Tomorrowland" to "Tomorrowland",
            "EDC" to "EDC",
            "Electric Daisy Carnival" to "EDC",
            "Coachella" to "Coachella",
            "Ultra" to "Ultra",
            "Awakenings" to "Awakenings",
            "Creamfields" to "Creamfields",
            "Untold" to "Untold",
            "Defqon" to "Defqon.1",
            "Parookaville" to "Parookaville",
            "Lollapalooza" to "Lollapalooza",
            "Sonar" to "Sónar",
            "Time Warp" to "Time Warp",
            "Mysteryland" to "Mysteryland",
            "Paaspop" to "Paaspop",
            "Sensation" to "Sensation",
            "Day Trip" to "Day Trip",
            "Daytrip" to "Day Trip",
            "Seismic" to "Seismic Dance Event",
            "Loveland" to "Loveland",
            "ANTS" to "ANTS",
            "Pacha" to "Pacha",
            "CRSSD" to "CRSSD Festival",
            "Electric Forest" to "Electric Forest",
            "World DJ Festival" to "World DJ Festival",
            "Sunburn" to "Sunburn",
            "Bonnaroo" to "Bonnaroo",
            "elrow" to "elrow",
            "Elrow" to "elrow",
            "Cercle" to "Cercle",
            "ADE" to "ADE",
            "1001Tracklists" to "ADE"
        )

        // Only trimmed; case is handled by the ignoreCase match below.
        val nameLower = albumName.trim()

        // The first key in list order wins, using a case-insensitive substring test. For example,
        // "Martin Garrix at Ultra Miami" maps to "Ultra". A key can also hit inside a longer word:
        // "Parade" contains "ade" and yields "ADE" unless an earlier key matched. With no match,
        // the trimmed album name is returned, and a blank name gives "Liveset".
        for ((key, name) in map) {
            if (nameLower.contains(key, ignoreCase = true)) return name
        }

        // If no festival match, return the trimmed name
        return if (nameLower.isBlank()) "Liveset" else nameLower
    }

    /**
     * Builds the URL from the name alone, with no network call. "Time Warp & Friends" becomes the
     * path segment "time_warp_and_friends".
     */
    suspend fun fetchFestivalLogo(festivalName: String): String {
        // Construct logo URL directly
        val name = festivalName.lowercase().trim()
            .replace(" ", "_")
            .replace("&", "and")
            .replace("/", "_")
        
        val baseUrl = "https://music.host.example/api/festivals/logo/$name"
        // The cache-buster key is only lowercased and trimmed, without the underscore or "and"
        // replacements. An entry must therefore be stored under a key such as "time warp &
        // friends", and when one is present it is appended as the t query parameter.
        val cacheBuster = festivalLogoCacheBusters[festivalName.lowercase().trim()]
        return if (cacheBuster != null) "$baseUrl?t=$cacheBuster" else baseUrl
    }

    fun fetchDiscoverAlbums() {
        viewModelScope.launch {
            // A failed load becomes an empty list, so both flows are cleared rather than keeping
            // earlier data.
            _isDiscoverLoading.value = true
            
            // A failed load is treated as an empty album list
            val albums = repository.getLivesetAlbums().getOrElse { emptyList() }

            // Group by festival
            val grouped = albums.groupBy { album ->
                extractFestivalName(album.name, album.artist ?: "")
            }
            
            // Fetch logos for each group (parallel)
            val festivalGroupsList = coroutineScope {
                // groupBy keeps keys in first-appearance order, and awaitAll returns results in
                // input order. Groups therefore appear in the order of each festival's first
                // album.
                grouped.map { (festival, festivalAlbums) ->
                    async {
                        FestivalGroup(festival, fetchFestivalLogo(festival), festivalAlbums)
                    }
                }.awaitAll()
            }
            
            _festivalGroups.value = festivalGroupsList
            _discoverAlbums.value = albums

            // The flag clears only after both flows are set, so an observer that sees false
            // already has the new data.
            _isDiscoverLoading.value = false
        }
    }

    fun fetchAlbumSongs(albumId: String, onComplete: ((List<LivesetItem>) -> Unit)? = null) {
        viewModelScope.launch {
            repository.getAlbumFull(albumId).onSuccess { (album, songs) ->
                val mapped = songs.map { song ->
                    val art = song.coverArt ?: album.coverArt ?: song.albumId ?: song.id
                    // Cover art falls back from the song, to the album cover, to the song's
                    // albumId, to the song id. Duration falls back to the album's and then to
                    // 3600, and an empty title falls back to the album name.
                    val img = NavidromeClient.getCoverArtUrl(art, 300)
                    val url = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
                    LivesetItem(
                        id = song.id,
                        title = song.title.ifEmpty { album.name },
                        artist = song.artist ?: album.artist ?: "Unknown DJ",
                        festival = album.name,
                        year = album.year?.toString() ?: "",
                        duration = song.duration ?: album.duration ?: 3600,
                        imageUrl = img,
                        audioUrl = url
                    )
                }

                // Update cache
                val currentMap = _albumSongsMap.value.toMutableMap()
                // A copy is filled and then assigned so the StateFlow emits a new map. Refetching
                // an albumId overwrites its earlier entry.
                currentMap[albumId] = mapped
                _albumSongsMap.value = currentMap
                
                onComplete?.invoke(mapped)
            }.onFailure {
                // An empty list therefore means either a failed fetch or an album with no songs.
                onComplete?.invoke(emptyList())
            }
        }
    }

    /**
     * Resolves an id to an album id. A song "s1" whose albumId is "al-9" returns "al-9" without
     * checking that the album exists.
     */
    suspend fun albumIdForSong(id: String): String? {
        if (id.isBlank()) return null
        
        // An ID that is already an album ID is only checked against the repository below
        if (!id.startsWith("al-")) {
            // First, get the song to find its true album ID
            val song = repository.getSong(id).getOrNull()
            // If the song lookup fails or gives a blank albumId, or if the id starts with "al-",
            // the id itself is returned only when getAlbum succeeds for it. Otherwise the result
            // is null.
            val resolvedAlbumId = song?.albumId?.takeIf { it.isNotBlank() }
            if (resolvedAlbumId != null) return resolvedAlbumId
        }

        // Otherwise use the given ID, if the repository knows it as an album
        return if (repository.getAlbum(id).isSuccess) id else null
    }
}
