/*
 * Restores saved favourites, downloads and the Wi-Fi auto-download setting into the view model's
 * state flows, keeps each favourite toggle consistent across memory, OfflineStorage and the
 * download coordinator, hands festival logo uploads to a background task, and checks stored
 * credentials to decide between logging in and logging out. The lateinit flows and the coordinator
 * are shared by all of these methods and must be assigned before any of them runs. The download
 * status map is keyed by track id and only holds entries for favourite tracks.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.content.Context
import android.net.Network
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.AutoDownloadTrigger
import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.FavoriteAutoDownloadCoordinator
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.OfflineStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// This file shows one part of the LivesetViewModel class. This part covers restoring
// saved state on load, toggling favourites, uploading a festival logo and checking the
// login status. The other parts of the class hold its remaining members.
// Members used here and declared in other parts:
//   fun getFavoriteIds(): StateFlow<Set<String>>
//   fun getFavoriteTracks(): StateFlow<List<LivesetItem>>
//   fun getDownloadedTracks(): StateFlow<List<LivesetItem>>
//   private fun getTrackMomentSyncEngine(): TrackMomentSyncEngine
//   fun resolveCurrentOwnerId(context: Context? = null, jwtToken: String? = null): String?
//   private fun refreshTrackMomentStateFlows()
//   fun switchTrackMomentOwner(newOwnerId: String?): Long
//   fun syncTrackMomentFavorites(context: Context)
//   private fun requestAutoDownloadForFavorites(context: Context, favorites: List<LivesetItem>, trigger: AutoDownloadTrigger)
//   fun restorePlaybackFromServer(context: Context)
//   fun restorePlaybackState(context: Context)
//   fun login(serverUrl: String, user: String, pass: String)
//   fun fetchStarredItems(context: Context)
class LivesetViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val _authState = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    /**
     * These lateinit fields throw UninitializedPropertyAccessException if read before assignment,
     * so loadOfflineData, toggleFavorite and checkAuthStatus all depend on them being set up
     * first.
     */
    private lateinit var _jwtToken: MutableStateFlow<String>
    private lateinit var _favoriteIds: MutableStateFlow<Set<String>>
    private lateinit var favoriteIds: StateFlow<Set<String>>
    private lateinit var _favoriteTracks: MutableStateFlow<List<LivesetItem>>
    private lateinit var favoriteTracks: StateFlow<List<LivesetItem>>
    private lateinit var _downloadedTracks: MutableStateFlow<List<LivesetItem>>
    private lateinit var downloadedTracks: StateFlow<List<LivesetItem>>
    private lateinit var _downloadedTrackItems: MutableStateFlow<List<OfflineStorage.DownloadedTrack>>
    private lateinit var _downloadStatusMap: MutableStateFlow<Map<String, DownloadStatus>>
    private lateinit var _autoDownloadFavoritesOnWifi: MutableStateFlow<Boolean>
    private lateinit var autoDownloadCoordinator: FavoriteAutoDownloadCoordinator<Network>

    /**
     * The application context is used even when a caller passes a context, so the launched
     * coroutine does not hold on to a passed Activity.
     */
    fun loadOfflineData(context: Context? = null) {
        val resolvedContext = context?.applicationContext ?: getApplication<Application>()
        viewModelScope.launch {
            // The flag is read on the IO dispatcher and handed to the coordinator before any
            // favourite download is requested further down.
            val enabled = withContext(Dispatchers.IO) { NavidromeClient.preferencesManager.getAutoDownloadFavoritesOnWifiAsync() }
            _autoDownloadFavoritesOnWifi.value = enabled
            autoDownloadCoordinator.syncAutoDownloadEnabled(enabled)
            restorePlaybackState(resolvedContext)
            restorePlaybackFromServer(resolvedContext)

            // These storage reads are not wrapped in withContext, so they run on viewModelScope's
            // main dispatcher.
            val savedFavIds = OfflineStorage.getFavoriteIds(resolvedContext)
            val savedFavTracks = OfflineStorage.getFavoriteTracks(resolvedContext)
            val savedDownloads = OfflineStorage.getDownloadedTracks(resolvedContext)
            _favoriteIds.value = savedFavIds
            _favoriteTracks.value = savedFavTracks
            _downloadedTrackItems.value = savedDownloads
            // Downloads are kept in two forms: the raw storage records and their LivesetItem
            // mapping.
            _downloadedTracks.value = savedDownloads.map { it.toLivesetItem() }
            // Only saved favourites get a status. A file on disk wins over an active coordinator
            // job, so a track that is both downloaded and active reports DOWNLOADED. A downloaded
            // track that is not a favourite gets no entry.
            _downloadStatusMap.value = savedFavTracks.associate { item ->
                item.id to when {
                    OfflineStorage.isDownloaded(resolvedContext, item.id) -> DownloadStatus.DOWNLOADED
                    autoDownloadCoordinator.isActive(item.id) -> DownloadStatus.DOWNLOADING
                    else -> DownloadStatus.NOT_DOWNLOADED
                }
            }
            requestAutoDownloadForFavorites(resolvedContext, savedFavTracks, AutoDownloadTrigger.LOCAL_RESTORE)
            fetchStarredItems(resolvedContext)
            val ownerId = resolveCurrentOwnerId(resolvedContext)
            // The owner is switched only when the engine's active owner differs. A null owner
            // therefore also causes a switch away from a non-null one.
            if (getTrackMomentSyncEngine().activeOwnerId != ownerId) {
                switchTrackMomentOwner(ownerId)
            } else {
                refreshTrackMomentStateFlows()
            }
            // Favourite moments are synced only for a non-blank owner.
            if (!ownerId.isNullOrBlank()) {
                syncTrackMomentFavorites(resolvedContext)
            }
        }
    }

    /**
     * Works on copies, so the flows receive new collections and the previous values stay
     * untouched.
     */
    fun toggleFavorite(context: Context, set: LivesetItem) {
        // Optimistisch sofort im UI umschalten
        val currentIds = _favoriteIds.value.toMutableSet()
        val currentTracks = _favoriteTracks.value.toMutableList()
        val wasFav = currentIds.contains(set.id)

        // Unfavouriting clears the id from memory and storage, drops its status entry and cancels
        // any coordinator download for it.
        if (wasFav) {
            currentIds.remove(set.id)
            currentTracks.removeAll { it.id == set.id }
            OfflineStorage.removeFavoriteId(context, set.id)
            OfflineStorage.removeFavoriteTrack(context, set.id)
            _downloadStatusMap.value = _downloadStatusMap.value - set.id
            autoDownloadCoordinator.cancelDownload(set.id)
        } else {
            currentIds.add(set.id)
            // For example, if ids lack A but the list is [B, A], the result is [A, B], with one
            // entry per id.
            currentTracks.removeAll { it.id == set.id } // Sicherstellen, dass kein Duplikat
            currentTracks.add(0, set) // Neue Tracks ganz oben einfügen
            OfflineStorage.addFavoriteId(context, set.id)
            OfflineStorage.addFavoriteTrack(context, set)
            // The same precedence as at load applies: on disk first, then an active job.
            _downloadStatusMap.value = _downloadStatusMap.value + (
                set.id to when {
                    OfflineStorage.isDownloaded(context, set.id) -> DownloadStatus.DOWNLOADED
                    autoDownloadCoordinator.isActive(set.id) -> DownloadStatus.DOWNLOADING
                    else -> DownloadStatus.NOT_DOWNLOADED
                }
            )
        }
        // The flows are published after the local storage writes and before the background work
        // starts.
        _favoriteIds.value = currentIds
        _favoriteTracks.value = currentTracks

        // wasFav tells applyFavoriteToggle which direction the toggle went. It runs on IO after
        // the UI has already changed.
        viewModelScope.launch(Dispatchers.IO) {
            applyFavoriteToggle(
                wasFav = wasFav,
                item = set,
                context = context,
                viewModel = this@LivesetViewModel
            )
        }
    }

    /**
     * Returns at once. onResult is passed unchanged to uploadFestivalLogoTask on Dispatchers.IO,
     * and this method never switches back to the main thread for it.
     */
    fun uploadFestivalLogo(
        context: Context,
        festivalName: String,
        imageUri: Uri,
        onResult: (Boolean) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            uploadFestivalLogoTask(
                context = context,
                imageUri = imageUri,
                festivalName = festivalName,
                viewModel = this@LivesetViewModel,
                onResult = onResult
            )
        }
    }


    /**
     * A blank JWT leaves _jwtToken as it was. Authentication here depends on username and password
     * only, and the token's presence is merely reported to DiagnosticsStore.
     */
    private fun checkAuthStatus() {
        viewModelScope.launch {
            val jwt = NavidromeClient.preferencesManager.getJwtTokenAsync()
            val hasToken = jwt.isNotBlank()
            if (hasToken) _jwtToken.value = jwt

            val username = NavidromeClient.preferencesManager.getUsernameAsync()
            val password = NavidromeClient.preferencesManager.getPasswordAsync()
            val serverUrl = NavidromeClient.preferencesManager.getServerUrlAsync()

            val hasUsername = username.isNotBlank()
            val hasPassword = password.isNotBlank()
            DiagnosticsStore.updateAuthStatus(
                tokenExists = hasToken,
                usernameExists = hasUsername,
                passwordExists = hasPassword,
                isAuthenticated = hasUsername && hasPassword
            )
            if (hasUsername && hasPassword) {
                // The owner is derived from the JWT just read, which may be blank. A null result
                // leaves the sync engine unchanged before login.
                val resolvedOwnerId = resolveCurrentOwnerId(jwtToken = jwt)
                if (resolvedOwnerId != null) {
                    if (getTrackMomentSyncEngine().activeOwnerId != resolvedOwnerId) {
                        switchTrackMomentOwner(resolvedOwnerId)
                    } else {
                        refreshTrackMomentStateFlows()
                    }
                }
                // ifEmpty, not ifBlank, is used, so a whitespace-only stored URL is passed on as
                // is; only an empty one falls back to the fixed default.
                val baseUrl = serverUrl.ifEmpty { "https://music.example" }
                login(baseUrl, username, password)
            } else {
                // If either credential is missing, the owner is cleared and the state becomes
                // LoggedOut, even when a token exists.
                switchTrackMomentOwner(null)
                _authState.value = AuthState.LoggedOut
            }
        }
    }
}
