/*
 * Holds the discovery screen's state in private state flows and fills them from the Navidrome and
 * discovery backends. Each fetch launches its own coroutine in viewModelScope, so it returns at
 * once and several loads run side by side. Loading flags are set before a request and cleared in
 * finally, so they reset on both success and failure. refreshFestivalSets asks both servers to
 * rescan, ignoring scan errors, and then starts the fetches again.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.resolveSpotlightFetchResult
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.data.SpotlightFetchResult
import com.example.beatmonkey.crystal.data.SpotlightItem
import com.example.beatmonkey.crystal.data.NavidromeAlbum
import com.example.beatmonkey.crystal.data.DJSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LivesetViewModel(application: Application) : AndroidViewModel(application) {
    private val _isRefreshing = MutableStateFlow(false)

    /**
     * Null means no spotlight: fetchSpotlight writes null on an HTTP error or an exception, not
     * only before the first load.
     */
    private val _spotlightItem = MutableStateFlow<SpotlightItem?>(null)

    /**
     * Only fetchDiscoverDJs toggles this flag, so it tracks the DJ list alone.
     */
    private val _isDiscoverLoading = MutableStateFlow(false)
    private val _discoverDJs = MutableStateFlow<List<DJSummary>>(emptyList())

    // ─── Recent Albums ────────────────────

    private val _recentAlbums = MutableStateFlow<List<NavidromeAlbum>>(emptyList())
    private val _isRecentAlbumsLoading = MutableStateFlow(false)

    /** Load all data; falls back to the application context when none is given */
    fun fetchData(context: Context? = null) {
        // An Activity passed in is reduced to its application context, so the view model never
        // keeps a reference to a screen that may be destroyed.
        val appCtx = context?.applicationContext ?: getApplication<Application>()
        fetchLivesets()
        fetchArtists()
        fetchDiscoverAlbums()
        fetchDiscoverDJs()
        fetchSpotlight()
        fetchRecentAlbums()
        restorePlaybackFromServer(appCtx)
        fetchStarredItems(appCtx)
        syncTrackMomentFavorites(appCtx)
    }

    /** Refresh all data — also triggers a backend sync scan */
    fun refreshFestivalSets(context: Context? = null) {
        viewModelScope.launch {
            // Set inside the coroutine, so the flag only turns true once the coroutine starts
            // running.
            _isRefreshing.value = true
            try {
                // Trigger Navidrome rescan
                try {
                    NavidromeClient.apiService.startScan()
                } catch (e: Exception) {
                    Log.d("LivesetViewModel", "Navidrome startScan: ${e.message}")
                }
                // Trigger backend discovery rescan
                try {
                    RetrofitClient.discoveryApiService.triggerScan()
                } catch (e: Exception) {
                    Log.d("LivesetViewModel", "Backend triggerScan: ${e.message}")
                }
                // fetchRecentAlbums, fetchDiscoverDJs and fetchSpotlight launch separate
                // coroutines and return at once. As a result, _isRefreshing is cleared before
                // their data arrives.
                fetchDiscoverAlbums()
                fetchRecentAlbums()
                fetchDiscoverDJs()
                fetchSpotlight()
                fetchArtists()
                val appCtx = context?.applicationContext ?: getApplication<Application>()
                loadDownloadedTracks(appCtx)
                fetchStarredItems(appCtx)
                syncTrackMomentFavorites(appCtx)
            } catch (e: Exception) {
                Log.e("LivesetViewModel", "Refresh failed: ${e.message}", e)
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    fun fetchSpotlight() {
        viewModelScope.launch {
            try {
                val response = RetrofitClient.discoveryApiService.getSpotlight()
                // The when covers both result kinds: Success stores the item, and HttpError clears
                // it and logs the status code.
                when (val result = resolveSpotlightFetchResult(response)) {
                    is SpotlightFetchResult.Success -> _spotlightItem.value = result.item
                    is SpotlightFetchResult.HttpError -> {
                        _spotlightItem.value = null
                        Log.e("LivesetViewModel", "Error fetching spotlight: HTTP ${result.code}")
                    }
                }
            } catch (e: Exception) {
                // Rethrowing cancellation lets the coroutine stop when viewModelScope is
                // cancelled, instead of treating that as a failed fetch.
                if (e is CancellationException) throw e
                _spotlightItem.value = null
                Log.e("LivesetViewModel", "Error fetching spotlight", e)
            }
        }
    }

    /**
     * The limit is passed straight to the backend; with the default, at most 10 albums are
     * requested.
     */
    fun fetchRecentAlbums(limit: Int = 10) {
        viewModelScope.launch {
            _isRecentAlbumsLoading.value = true
            try {
                val response = RetrofitClient.discoveryApiService.getRecentAlbums(limit)
                // On failure this assignment is skipped, so the previous album list stays visible,
                // unlike the spotlight, which is cleared.
                _recentAlbums.value = response.albums
            } catch (e: Exception) {
                Log.e("LivesetViewModel", "Error fetching recent albums", e)
            } finally {
                _isRecentAlbumsLoading.value = false
            }
        }
    }

    fun fetchDiscoverDJs() {
        viewModelScope.launch {
            _isDiscoverLoading.value = true
            try {
                val response = RetrofitClient.discoveryApiService.getDiscoverDJs()
                // As with recent albums, an error keeps the old DJ list. Here the error is only
                // printed, not logged under the view model's tag.
                _discoverDJs.value = response.djs
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isDiscoverLoading.value = false
            }
        }
    }
}
