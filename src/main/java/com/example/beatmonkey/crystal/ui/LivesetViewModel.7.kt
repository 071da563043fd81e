/*
 * Keeps the offline-download state for livesets and decides when favourite sets are fetched
 * automatically over Wi-Fi. The coroutine and network-callback code here calls OfflineStorage for
 * disk reads and writes, and passes lambdas into FavoriteAutoDownloadCoordinator, which chooses
 * what to start. Every download goes through launchDownloadJob, which writes progress into a
 * per-set status map and refreshes the downloaded lists when a download succeeds. Wi-Fi gain and
 * loss come from a ConnectivityManager callback and an on-demand active-network check, and both
 * reach the coordinator through handleWifiAvailable and handleWifiLost. Playback starts are
 * reported separately, with whatever access token can be found.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.AutoDownloadTrigger
import com.example.beatmonkey.crystal.data.BeatmonkeyApiClient
import com.example.beatmonkey.crystal.data.DownloadOrigin
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.FavoriteAutoDownloadCoordinator
import com.example.beatmonkey.crystal.data.FavoriteAutoDownloadPolicy
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.data.PlaybackAnalyticsTracker
import com.example.beatmonkey.crystal.data.toRequestDto
import com.example.beatmonkey.crystal.util.CoreSessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LivesetViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    /**
     * Cached favourites read by currentFavoriteTracksSnapshot; an empty list there makes it read
     * favourites from OfflineStorage instead.
     */
    private val _favoriteTracks = MutableStateFlow<List<LivesetItem>>(emptyList())

    // ── Downloaded ────────────────────────────────────────────────────────────
    private val _downloadedTracks = MutableStateFlow<List<LivesetItem>>(emptyList())
    val downloadedTracks: StateFlow<List<LivesetItem>> = _downloadedTracks.asStateFlow()

    // Full DownloadedTrack list
    private val _downloadedTrackItems = MutableStateFlow<List<OfflineStorage.DownloadedTrack>>(emptyList())

    // Download status per set ID
    private val _downloadStatusMap = MutableStateFlow<Map<String, DownloadStatus>>(emptyMap())

    /**
     * In-memory copy of the preference, set at once by setAutoDownloadFavoritesOnWifi before the
     * stored value is written.
     */
    private val _autoDownloadFavoritesOnWifi = MutableStateFlow(false)
    /**
     * Owns the auto-download decisions and tracks the current Wi-Fi network, which the network
     * callback compares against to detect changes.
     */
    private val autoDownloadCoordinator = FavoriteAutoDownloadCoordinator<Network>()
    /**
     * Non-null only after a successful registration, so unregisterWifiMonitor never unregisters a
     * callback that was never registered.
     */
    private var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null

    private val playbackAnalyticsTracker = PlaybackAnalyticsTracker()

    /**
     * Fallback token, used only when CoreSessionManager throws while getting an access token.
     */
    private val _jwtToken = MutableStateFlow("")

    fun trackStart(
        trackId: String,
        setId: String?,
        mediaId: String?,
        momentKey: String?,
        startSeconds: Int?,
        source: String,
        eventId: String
    ) {
        // recordStart returning null ends the call here, so no network request is made for an
        // event it rejects.
        val event = playbackAnalyticsTracker.recordStart(
            eventId = eventId,
            trackId = trackId,
            setId = setId,
            mediaId = mediaId,
            momentKey = momentKey,
            startSeconds = startSeconds,
            source = source
        ) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // Token order: a valid session token first; on failure, this cached value, then the
            // stored JWT if the cached one is blank.
            val token = try {
                CoreSessionManager.getInstance(getApplication<Application>()).getValidAccessToken()
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled scope stops instead of falling back to
                // another token.
                if (e is CancellationException) throw e
                val t = _jwtToken.value
                if (t.isBlank()) NavidromeClient.preferencesManager.getJwtTokenAsync() else t
            }
            // With no usable token the event is dropped rather than sent without credentials.
            if (token.isBlank()) return@launch
            BeatmonkeyApiClient.trackStart(token, event.toRequestDto())
        }
    }

    fun loadDownloadedTracks(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val downloaded = OfflineStorage.getDownloadedTracks(context)
            _downloadedTrackItems.value = downloaded
            _downloadedTracks.value = downloaded.map { it.toLivesetItem() }
            // Runs after both lists are published, so the coordinator can re-check pending work
            // now that the downloaded set has changed, and it may launch new downloads.
            autoDownloadCoordinator.onDownloadedStateChanged(
                isSetDownloaded = { setId -> OfflineStorage.isDownloaded(context, setId) },
                launchDownload = { set, origin, boundNetwork ->
                    launchDownloadJob(context, set, origin, boundNetwork)
                }
            )
        }
    }

    /**
     * The default looks up capabilities from the manager; onCapabilitiesChanged passes the live
     * ones instead. A null network or null capabilities is never eligible.
     */
    private fun isNetworkWifiEligible(
        cm: ConnectivityManager,
        network: Network?,
        capabilities: NetworkCapabilities? = network?.let { cm.getNetworkCapabilities(it) }
    ): Boolean = network != null &&
        capabilities != null &&
        FavoriteAutoDownloadPolicy.isWifiEligible(
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        )

    /**
     * Returns the active network only when it passes the Wi-Fi eligibility check; no
     * ConnectivityManager or no active network gives null.
     */
    internal fun resolveActiveWifiNetwork(context: Context): Network? {
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val network = cm.activeNetwork ?: return null
        return network.takeIf { isNetworkWifiEligible(cm, it) }
    }

    private fun registerWifiMonitor() {
        val appContext = getApplication<Application>()
        // Any failure getting the service, like a missing service, quietly skips monitoring.
        val cm = try {
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        } catch (_: Throwable) {
            null
        } ?: return

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (isNetworkWifiEligible(cm, network)) {
                    handleWifiAvailable(appContext, network)
                }
            }

            // An eligible network only triggers the coordinator when it differs from its current
            // one, so repeated capability updates on the same Wi-Fi do not start the same work
            // again. Losing eligibility counts as a loss only for the network the coordinator is
            // using.
            override fun onCapabilitiesChanged(network: Network, liveCapabilities: NetworkCapabilities) {
                if (isNetworkWifiEligible(cm, network, liveCapabilities)) {
                    if (autoDownloadCoordinator.currentWifiNetwork() != network) {
                        handleWifiAvailable(appContext, network)
                    }
                    return
                }

                if (autoDownloadCoordinator.currentWifiNetwork() == network) {
                    handleWifiLost(appContext, network)
                }
            }

            // Every loss is passed on; handleWifiLost lets the coordinator decide whether the
            // network mattered.
            override fun onLost(network: Network) {
                handleWifiLost(appContext, network)
            }
        }

        try {
            // The request already filters to Wi-Fi with internet, yet the callbacks still check
            // eligibility, because the policy also looks at the cellular transport.
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback
            )
            wifiNetworkCallback = callback
        } catch (e: Exception) {
            Log.w("LivesetViewModel", "Unable to register Wi-Fi monitor for auto-downloads", e)
        }
    }

    private fun unregisterWifiMonitor() {
        val callback = wifiNetworkCallback ?: return
        // Cleared before unregistering so a repeat call returns early even if unregistering
        // throws.
        wifiNetworkCallback = null
        try {
            val cm = getApplication<Application>()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
            // Teardown errors are ignored.
        }
    }

    private fun currentFavoriteTracksSnapshot(context: Context): List<LivesetItem> {
        val cached = _favoriteTracks.value
        return if (cached.isNotEmpty()) cached else OfflineStorage.getFavoriteTracks(context)
    }

    private fun handleWifiAvailable(context: Context, network: Network) {
        val appContext = context.applicationContext
        // The favourites snapshot may read storage, so it is taken inside the IO coroutine, not on
        // the callback thread.
        viewModelScope.launch(Dispatchers.IO) {
            autoDownloadCoordinator.onWifiAvailable(
                network = network,
                favoriteTracks = currentFavoriteTracksSnapshot(appContext),
                isSetDownloaded = { setId -> OfflineStorage.isDownloaded(appContext, setId) },
                launchDownload = { set, origin, boundNetwork ->
                    launchDownloadJob(appContext, set, origin, boundNetwork)
                }
            )
        }
    }

    private fun handleWifiLost(context: Context, network: Network) {
        val appContext = context.applicationContext
        // Runs synchronously on the callback thread; the coordinator returns the set ids whose
        // downloads it cancelled for this network.
        val cancelledIds = autoDownloadCoordinator.onWifiLost(network)
        if (cancelledIds.isNotEmpty()) {
            resetCancelledDownloadStatuses(appContext, cancelledIds)
        }
    }

    internal fun resetCancelledDownloadStatuses(context: Context, cancelledIds: List<String>) {
        if (cancelledIds.isEmpty()) return
        // Works on a copy and publishes once. Only sets missing from disk go back to
        // NOT_DOWNLOADED: if cancelled ids are a and b and a finished writing first, only b is
        // reset.
        val mutableStatuses = _downloadStatusMap.value.toMutableMap()
        for (setId in cancelledIds) {
            if (!OfflineStorage.isDownloaded(context, setId)) {
                mutableStatuses[setId] = DownloadStatus.NOT_DOWNLOADED
            }
        }
        _downloadStatusMap.value = mutableStatuses
    }

    /**
     * Starts pending favorite auto-downloads when auto-download is enabled and the active
     * network is eligible Wi-Fi.
     */
    fun onAppActiveWifiCheck(context: Context) {
        // Without enabled auto-download, no Wi-Fi lookup is done at all.
        if (!autoDownloadCoordinator.isAutoDownloadEnabled()) return
        val appContext = context.applicationContext
        resolveActiveWifiNetwork(appContext)?.let { network ->
            handleWifiAvailable(appContext, network)
        }
    }

    /**
     * Updates the "favorites auto-download on Wi-Fi" preference and persists it
     * in the background on the IO dispatcher.
     */
    fun setAutoDownloadFavoritesOnWifi(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        _autoDownloadFavoritesOnWifi.value = enabled
        // Storage failures are logged and not rethrown, so the in-memory flag can stay ahead of
        // the stored value; cancellation is still rethrown.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val sm = OfflineStorage.getSecurePrefs(appContext)

                sm.autoDownloadFavoritesOnWifi = enabled
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Log.w("LivesetViewModel", "Failed to persist autoDownloadFavoritesOnWifi", e)
            }
        }
    }

    private fun requestAutoDownloadForFavorites(
        context: Context,
        favorites: List<LivesetItem>,
        trigger: AutoDownloadTrigger
    ) {
        val appContext = context.applicationContext
        // Network resolution is passed as a lambda so the coordinator looks up Wi-Fi only when it
        // actually needs a network.
        autoDownloadCoordinator.triggerPendingFavorites(
            trigger = trigger,
            favoriteTracks = favorites,
            isSetDownloaded = { setId -> OfflineStorage.isDownloaded(appContext, setId) },
            resolveWifiNetwork = { resolveActiveWifiNetwork(appContext) },
            launchDownload = { set, origin, network ->
                launchDownloadJob(appContext, set, origin, network)
            }
        )
    }

    internal fun requestAutoDownload(
        context: Context,
        set: LivesetItem,
        trigger: AutoDownloadTrigger
    ) {
        val appContext = context.applicationContext
        // Marked AUTOMATIC and given a Wi-Fi resolver, so the coordinator can bind the download to
        // eligible Wi-Fi.
        autoDownloadCoordinator.requestDownload(
            set = set,
            origin = DownloadOrigin.AUTOMATIC,
            isSetDownloaded = { setId -> OfflineStorage.isDownloaded(appContext, setId) },
            resolveWifiNetwork = { resolveActiveWifiNetwork(appContext) },
            launchDownload = { download, origin, boundNetwork ->
                launchDownloadJob(appContext, download, origin, boundNetwork)
            }
        )
    }

    internal fun launchDownloadJob(
        appContext: Context,
        set: LivesetItem,
        origin: DownloadOrigin,
        boundNetwork: Network?
    ): Job {
        // Set before the coroutine starts, so observers see DOWNLOADING as soon as the job is
        // returned.
        _downloadStatusMap.value = _downloadStatusMap.value + (set.id to DownloadStatus.DOWNLOADING)
        return viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = OfflineStorage.downloadSet(
                    context = appContext,
                    set = set,
                    boundNetwork = boundNetwork,
                    onProgress = { }
                )

                // On success the lists are re-read from storage before DOWNLOADED is written, so a
                // set shown as downloaded is already in downloadedTracks.
                result.fold(
                    onSuccess = {
                        val updated = OfflineStorage.getDownloadedTracks(appContext)
                        _downloadedTrackItems.value = updated
                        _downloadedTracks.value = updated.map { it.toLivesetItem() }
                        _downloadStatusMap.value = _downloadStatusMap.value + (set.id to DownloadStatus.DOWNLOADED)
                    },
                    onFailure = {
                        _downloadStatusMap.value = _downloadStatusMap.value + (set.id to DownloadStatus.FAILED)
                    }
                )
            } finally {
                // Runs on success, failure, exception or cancellation, so the coordinator always
                // hears the set is no longer in flight. If downloadSet throws, no status is
                // written, and DOWNLOADING stays until something like
                // resetCancelledDownloadStatuses replaces it.
                autoDownloadCoordinator.onDownloadCompleted(set.id)
            }
        }
    }

    fun startDownload(context: Context, set: LivesetItem) {
        val appContext = context.applicationContext
        // A set already on disk gets no new job; its status and the lists are refreshed instead.
        if (OfflineStorage.isDownloaded(appContext, set.id)) {
            // Already downloaded: mark it in the status map and refresh the downloaded lists
            _downloadStatusMap.value = _downloadStatusMap.value + (set.id to DownloadStatus.DOWNLOADED)
            val updated = OfflineStorage.getDownloadedTracks(appContext)
            _downloadedTrackItems.value = updated
            _downloadedTracks.value = updated.map { it.toLivesetItem() }
            return
        }
        // Manual requests give no Wi-Fi resolver, so the coordinator gets no bound network for
        // them, unlike automatic ones.
        autoDownloadCoordinator.requestDownload(
            set = set,
            origin = DownloadOrigin.MANUAL,
            isSetDownloaded = { setId -> OfflineStorage.isDownloaded(appContext, setId) },
            resolveWifiNetwork = { null },
            launchDownload = { download, origin, boundNetwork ->
                launchDownloadJob(appContext, download, origin, boundNetwork)
            }
        )
    }

    /**
     * A retry takes the same path, so a set that finished after a failure is only marked
     * DOWNLOADED, not downloaded again.
     */
    fun retryDownload(context: Context, set: LivesetItem) = startDownload(context, set)

}
