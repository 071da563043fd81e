/*
 * Loads the server's starred songs and albums, turns them into LivesetItem entries, and merges
 * them with the favorites kept in OfflineStorage and in this view model's own flows. The merged
 * ids and tracks are published through StateFlows and written back to storage. A per-item download
 * status map is then rebuilt, and the merged list goes to requestAutoDownloadForFavorites with the
 * STARRED_SYNC trigger. FavoriteAutoDownloadCoordinator decides when a download actually runs. Its
 * callbacks only log, except the debounced one, which calls downloadFavoritesAutomatically. All
 * work runs in viewModelScope on the IO dispatcher.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.net.Network
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.AutoDownloadTrigger
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.FavoriteAutoDownloadCoordinator
import com.example.beatmonkey.crystal.data.FavoritesMerger
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.Sanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LivesetViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built once when the view model is created, from the shared NavidromeClient.apiService; every
     * server call in fetchStarredItems goes through it.
     */
    private val repository = LivesetRepository(NavidromeClient.apiService)

    /**
     * The favorite ids shown in the UI. fetchStarredItems reads the current value as extra local
     * input before merging, then replaces it with the merged result.
     */
    private val _favoriteIds = MutableStateFlow(emptySet<String>())
    val favoriteIds: StateFlow<Set<String>> = _favoriteIds

    private val _favoriteTracks = MutableStateFlow<List<LivesetItem>>(emptyList())
    val favoriteTracks: StateFlow<List<LivesetItem>> = _favoriteTracks

    private val _downloadedTracks = MutableStateFlow<List<LivesetItem>>(emptyList())
    val downloadedTracks: StateFlow<List<LivesetItem>> = _downloadedTracks

    /**
     * Raw stored download records, set from the same OfflineStorage read as downloadedTracks,
     * which holds the same list mapped to LivesetItem.
     */
    private val _downloadedTrackItems = MutableStateFlow<List<OfflineStorage.DownloadedTrack>>(emptyList())

    /**
     * Download status keyed by item id; fetchStarredItems copies it and overwrites only the ids in
     * the merged favorites, so entries for other ids stay as they were.
     */
    private val _downloadStatusMap = MutableStateFlow<Map<String, DownloadStatus>>(emptyMap())

    /**
     * Configured with a 4,000 ms debounce and a 45,000 ms cooldown. All callbacks except
     * onScheduleDebounced just write log lines; onScheduleDebounced starts the real download with
     * the favorites, network and scope the coordinator hands it.
     */
    private val autoDownloadCoordinator = FavoriteAutoDownloadCoordinator<Network>(
        scope = viewModelScope,
        debounceMs = 4_000L,
        cooldownMs = 45_000L,
        isNetworkAvailable = { network -> isNetworkAvailable(network) },
        onNetworkChanged = { network, networkState ->
            DebugLogger.log("Favorites", "Network beschikbaar: id=${network != null}, netwerknummer=$networkState")
        },
        onScheduleDebounced = { favorites, trigger, network, scope, networkState ->
            DebugLogger.log(
                "Favorites",
                "Auto-download gepland na ${favorites.size} favorites (trigger=${trigger.name}, netwerknummer=$networkState)."
            )
            downloadFavoritesAutomatically(
                favorites = favorites,
                network = network,
                reason = trigger.name,
                syncScope = scope
            )
        },
        onScheduleSuppressed = { trigger, isActive, networkState, _ ->
            DebugLogger.log(
                "Favorites",
                "Auto-download trigger onderdrukt: ${trigger.name} (coordinator-actief=$isActive, netwerknummer=$networkState)."
            )
        },
        onNetworkUnavailable = { trigger ->
            DebugLogger.log("Favorites", "Auto-download overgeslagen: geen netwerk beschikbaar (trigger=${trigger.name}).")
        },
        onCooldownSkipped = { lastRun, now, cooldownMs, networkState ->
            DebugLogger.log(
                "Favorites",
                "Auto-download overgeslagen: cooldown actief (res=${now - lastRun}ms/$cooldownMs ms, netwerknummer=$networkState)."
            )
        },
        onActiveSkipped = { activeJob, activeDownloadCount, syncInProgress, networkState ->
            DebugLogger.log(
                "Favorites",
                "Auto-download overgeslagen: coordinator-actief=$activeJob, actieve download=$activeDownloadCount, sync-actief=$syncInProgress, netwerknummer=$networkState."
            )
        },
        onDebounceCancelled = { trigger, networkState ->
            DebugLogger.log(
                "Favorites",
                "Auto-download debounce geannuleerd: ${trigger.name} (coordinator-actief=true, netwerknummer=$networkState)."
            )
        },
        onStartJob = { favorites, trigger, network, networkState ->
            DebugLogger.log(
                "Favorites",
                "Auto-download gestart: ${favorites.size} favorites (trigger=${trigger.name}, netwerk=${network ?: "actief"}, netwerknummer=$networkState)."
            )
        }
    )

    /**
     * True while a starred fetch runs; the finally block resets it whether the fetch succeeds,
     * fails or throws.
     */
    private val _isStarredLoading = MutableStateFlow(false)
    fun fetchStarredItems(context: android.content.Context?) {
        // A null context, or any passed context, is reduced to an application context, so no
        // Activity is held by the coroutine.
        val appContext = context?.applicationContext ?: getApplication<Application>()

        viewModelScope.launch(Dispatchers.IO) {
            _isStarredLoading.value = true
            try {
                // getStarred returns a Result; on failure the failure is only logged and no flow
                // or storage is touched.
                val result = repository.getStarred()
                result.onFailure { throwable ->
                    DebugLogger.log("Favorites", "getStarred mislukt: ${Sanitizer.sanitize(throwable.message ?: "Onbekende fout")}")
                }.onSuccess { starred ->
                    val songItems = starred?.song?.map { song ->
                        val coverArtId = song.coverArt ?: song.albumId ?: song.id
                        // Missing fields get fixed defaults: a blank title becomes "Liveset", no
                        // artist becomes "Unknown DJ", and no duration becomes 3600. Cover art
                        // falls back from coverArt to albumId to the song id.
                        LivesetItem(
                            id = song.id,
                            title = song.title.ifBlank { "Liveset" },
                            dj = song.artist ?: "Unknown DJ",
                            album = song.album ?: "",
                            year = song.year?.toString() ?: "",
                            duration = song.duration ?: 3600,
                            coverArtUrl = NavidromeClient.getCoverArtUrl(coverArtId, 300),
                            streamUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
                        )
                    } ?: emptyList()

                    // Each starred album costs one getAlbumFull call, made one after another, so
                    // ten starred albums mean ten sequential requests.
                    val albumItems = starred?.album?.map { album ->
                        // Use the album's first song; fall back to the album itself when it has no songs or fails to load
                        val songItem = try {
                            // The second element of the returned pair is the album's song list; a
                            // failed Result or an empty list yields null here.
                            val firstSong = repository.getAlbumFull(album.id).getOrNull()?.second?.firstOrNull()
                            firstSong?.let { song ->
                                val coverArtId = song.coverArt ?: album.coverArt ?: song.albumId ?: song.id
                                // Unlike starred songs, this uses ifEmpty, so a blank but
                                // non-empty song title is kept. Duration falls back from song to
                                // album to 3600.
                                LivesetItem(
                                    id = song.id,
                                    title = song.title.ifEmpty { album.title ?: album.name },
                                    dj = song.artist ?: album.artist ?: "Unknown DJ",
                                    album = album.name,
                                    year = album.year?.toString() ?: "",
                                    duration = song.duration ?: album.duration ?: 3600,
                                    coverArtUrl = NavidromeClient.getCoverArtUrl(coverArtId, 300),
                                    streamUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
                                )
                            }
                        } catch (e: Exception) {
                            // A thrown error for one album is swallowed so the remaining albums
                            // are still processed; that album then gets the fallback item below.
                            null
                        }
                        // The fallback streams by the album id and uses it as the item id too.
                        songItem ?: LivesetItem(
                            id = album.id,
                            title = album.title ?: album.name,
                            dj = album.artist ?: "Unknown DJ",
                            album = album.name,
                            year = album.year?.toString() ?: "",
                            duration = album.duration ?: 3600,
                            coverArtUrl = NavidromeClient.getCoverArtUrl(album.coverArt ?: album.id, 300),
                            streamUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to album.id))
                        )
                    } ?: emptyList()

                    // distinctBy keeps the first occurrence. If song s1 is starred and a starred
                    // album's first song is also s1, the item built from the starred song wins.
                    val serverFavoriteTracks = (songItems + albumItems).distinctBy { it.id }
                    val currentLocalFavoriteIds = OfflineStorage.getFavoriteIds(appContext)
                    val currentLocalTracksRaw = OfflineStorage.getFavoriteTracks(appContext)
                    val uiFavoriteIds = _favoriteIds.value
                    val uiFavoriteTracks = _favoriteTracks.value

                    // Stored favorites are joined with the ones already in the UI flows, so a
                    // favorite present only in memory still takes part in the merge.
                    val localFavoriteIds = currentLocalFavoriteIds + uiFavoriteIds
                    val localTracksRaw = currentLocalTracksRaw + uiFavoriteTracks
                    // Stored tracks come first in the list, so for a duplicate id the stored
                    // version is kept over the UI version.
                    val localFavoriteTracks = localTracksRaw.distinctBy { track -> track.id }

                    val (mergedIds, mergedTracks) = FavoritesMerger.mergeFavorites(
                        localFavoriteIds = localFavoriteIds.toSet(),
                        localFavoriteTracks = localFavoriteTracks,
                        serverFavoriteTracks = serverFavoriteTracks
                    )

                    // The flows are updated before storage is written, so the UI sees the merged
                    // list even if a save call then throws.
                    _favoriteIds.value = mergedIds
                    _favoriteTracks.value = mergedTracks

                    OfflineStorage.saveFavoriteIds(appContext, mergedIds)
                    OfflineStorage.saveFavoriteTracks(appContext, mergedTracks)

                    DebugLogger.log("Favorites", "Favorites gesynchroniseerd: server=${serverFavoriteTracks.size}, lokaal=${localFavoriteTracks.size}, totaal=${mergedTracks.size}")

                    val map = _downloadStatusMap.value.toMutableMap()
                    mergedTracks.forEach { item ->
                        map[item.id] = when {
                            // Order matters: an item already on disk counts as DOWNLOADED even if
                            // the coordinator still reports it active.
                            OfflineStorage.isDownloaded(appContext, item.id) -> DownloadStatus.DOWNLOADED
                            autoDownloadCoordinator.isActive(item.id) -> DownloadStatus.DOWNLOADING
                            else -> DownloadStatus.NOT_DOWNLOADED
                        }
                    }
                    // A new map instance is assigned, so the previous value held by the StateFlow
                    // is never mutated.
                    _downloadStatusMap.value = map

                    // The auto-download request uses the merged list, so favorites that exist only
                    // locally are included too.
                    requestAutoDownloadForFavorites(appContext, mergedTracks, AutoDownloadTrigger.STARRED_SYNC)

                    val storedDownloaded = OfflineStorage.getDownloadedTracks(appContext)
                    _downloadedTrackItems.value = storedDownloaded
                    _downloadedTracks.value = storedDownloaded.map { it.toLivesetItem() }
                }
            } catch (e: Exception) {
                // Catches anything thrown outside the Result, such as storage or merge errors. The
                // message is passed through Sanitizer before it is logged.
                DebugLogger.log("Favorites", "Fout bij ophalen server favorieten: ${Sanitizer.sanitizeException(e)}")
            } finally {
                _isStarredLoading.value = false
            }
        }
    }

}
