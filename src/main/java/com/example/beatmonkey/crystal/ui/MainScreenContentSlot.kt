/*
 * Chooses and composes the screen for the current navigation route. It keeps no state of its own:
 * every field is a shared state holder, a service or a setting handed in by the caller and passed
 * on to the chosen screen. Each of the four root tabs has two renderings, picked by
 * useLegacyShell. One is a legacy screen that gets plain values and callbacks built here; the
 * other is a themed content composable that gets the state holders themselves. Detail, admin and
 * bug-report routes always use the themed rendering, and loading for some routes is started by
 * effects that live only while that route is composed.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import com.example.beatmonkey.crystal.data.DJDetailResponse
import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelTheme
import com.example.beatmonkey.crystal.ui.whitelabel.CatalogueLaunchRequest
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelNavController
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelTab
import com.example.beatmonkey.crystal.ui.whitelabel.WlRoute
import kotlinx.coroutines.CoroutineScope

// Renders the screen for the navigation controller's current route, either with the legacy
// Crystal screens or wrapped in the white-label theme.
internal class MainScreenContentSlot(
  private val navController: WhiteLabelNavController,
  private val discoverDJs: State<List<DJSummary>>,
  private val viewModel: LivesetViewModel,
  private val useLegacyShell: Boolean,
  private val context: Context,
  private val savedPlaybackState: State<SavedPlaybackState>,
  private val currentPlayingSet: State<LivesetItem?>,
  private val nestedScrollConnection: NestedScrollConnection,
  private val mediaController: MutableState<MediaController?>,
  private val listenAccumulator: MutableState<PlaybackListenAccumulator?>,
  private val currentPositionMs: MutableLongState,
  private val pendingSwitchQueue: MutableState<List<LivesetItem>?>,
  private val totalDurationMs: MutableLongState,
  private val themeId: State<Int>,
  private val ownedTracklist: TracklistResponse?,
  private val isPlaying: State<Boolean>,
  private val catalogueRequestSeq: MutableLongState,
  private val catalogueLaunchRequest: MutableState<CatalogueLaunchRequest?>,
  private val isNavVisible: MutableState<Boolean>,
  private val showFullPlayer: MutableState<Boolean>,
  private val favoriteIds: State<Set<String>>,
  private val favoriteTracks: State<List<LivesetItem>>,
  private val downloadedTracks: State<List<LivesetItem>>,
  private val downloadStatusMap: State<Map<String, DownloadStatus>>,
  private val currentTrackPins: State<List<PinItem>>,
  private val coroutineScope: CoroutineScope,
  private val prefsManager: PreferencesManager,
  private val autoDownloadFavoritesOnWifi: State<Boolean>,
  private val selectedDJDetail: State<DJDetailResponse?>,
  private val isDJDetailLoading: State<Boolean>,
) {
  // The instance is called like a composable function from the caller's composition. Because
  // useLegacyShell is a constructor value, one instance always takes the same rendering of the
  // root tabs.
  @Composable
  operator fun invoke() {
    // Reading the route once into a local val means every branch sees the same route. It also lets
    // the is-branches smart-cast it, so djName and albumId are reachable without casts.
    val it = navController.currentRoute
    // Only one branch is in composition at a time. Leaving a branch disposes its effects and
    // remembered callbacks, and returning to it creates them again.
    when (it) {
      WlRoute.DigRoot -> {
        // The Unit key means the load runs once each time this branch enters composition, not on
        // every recomposition. Going to a DJ detail and back to this tab starts it again. It is
        // cancelled if the route changes before it finishes.
        LaunchedEffect(Unit){ fetchDiscoverContent(viewModel, discoverDJs) }
        // The legacy branch wraps each callback in remember so the screen receives the same lambda
        // instance across recompositions. The lambdas capture this class's fixed fields, so their
        // keys only need to cover the parameters that might be replaced.
        if (useLegacyShell) {
          CrystalDiscoverScreen(
            viewModel = viewModel,
            onDjClick = remember(navController) { { djName -> navController.push(WlRoute.DjDetail(djName)) } },
            onPlaySet = remember(viewModel, context) {
              { set -> playSet(viewModel, mediaController, listenAccumulator, currentPositionMs, pendingSwitchQueue, totalDurationMs, context, set) }
            },
            onTogglePlayPause = remember(savedPlaybackState, viewModel, context, currentPlayingSet) {
              { togglePlayPause(viewModel, context, mediaController, savedPlaybackState, currentPositionMs, currentPlayingSet, listenAccumulator, pendingSwitchQueue, totalDurationMs) }
            },
            nestedScrollConnection = nestedScrollConnection,
          )
        } else {
          // Reading themeId.value here makes this slot recompose when the theme changes. Turning
          // dynamic colour off keeps the palette that comes from themeId.
          WhiteLabelTheme(paletteId = themeId.value) {
            // Unlike the legacy screen, the themed content gets State holders rather than .value
            // snapshots. Its own reads then decide what recomposes, instead of this whole slot
            // recomposing on every playback tick.
            MainScreenDigSlot(
              viewModel = viewModel,
              ownedTracklist = ownedTracklist,
              navController = navController,
              context = context,
              savedPlaybackState = savedPlaybackState,
              currentPlayingSet = currentPlayingSet,
              nestedScrollConnection = nestedScrollConnection,
              isPlaying = isPlaying,
              currentPositionMs = currentPositionMs,
              totalDurationMs = totalDurationMs,
              catalogueRequestSeq = catalogueRequestSeq,
              catalogueLaunchRequest = catalogueLaunchRequest,
              isNavVisible = isNavVisible,
              mediaController = mediaController,
              listenAccumulator = listenAccumulator,
              pendingSwitchQueue = pendingSwitchQueue,
              showFullPlayer = showFullPlayer,
            )()
          }
        }
      }
      // The catalogue tab shares discoverDJs with the dig tab, but a different effect fills it, so
      // the list shown depends on which root last started its load.
      WlRoute.CatalogueRoot -> {
        // Same lifetime as the dig effect: it runs on entering this branch and is cancelled on
        // leaving it.
        LaunchedEffect(Unit){ catalogueDJsEffect(viewModel, discoverDJs) }
        if (useLegacyShell) {
          // The legacy library screen takes snapshots such as discoverDJs.value and
          // isPlaying.value. Reading them here subscribes this slot, so any change to those states
          // recomposes the whole branch.
          CrystalLibraryScreen(
            djs = discoverDJs.value,
            onDjClick = remember(navController) { { djName -> navController.push(WlRoute.DjDetail(djName)) } },
            viewModel = viewModel,
            currentPlayingSet = currentPlayingSet.value,
            isPlaying = isPlaying.value,
            favoriteIds = favoriteIds.value,
            onToggleFavorite = remember(viewModel, context) { { set -> viewModel.toggleFavorite(context, set) } },
            onPlaySet = remember(viewModel, context) {
              { set -> playSet(viewModel, mediaController, listenAccumulator, currentPositionMs, pendingSwitchQueue, totalDurationMs, context, set) }
            },
            onTogglePlayPause = remember(savedPlaybackState, viewModel, context, currentPlayingSet) {
              { togglePlayPause(viewModel, context, mediaController, savedPlaybackState, currentPositionMs, currentPlayingSet, listenAccumulator, pendingSwitchQueue, totalDurationMs) }
            },
            nestedScrollConnection = nestedScrollConnection,
            onShowFullPlayer = remember { { showFullPlayer.value = true } },
          )
        } else {
          // Themed catalogue content gets catalogueLaunchRequest but not catalogueRequestSeq. Only
          // the dig and set-detail contents receive the sequence counter alongside the request.
          WhiteLabelTheme(paletteId = themeId.value) {
            MainScreenCatalogueContent(
              viewModel = viewModel,
              navController = navController,
              context = context,
              savedPlaybackState = savedPlaybackState,
              currentPlayingSet = currentPlayingSet,
              nestedScrollConnection = nestedScrollConnection,
              isPlaying = isPlaying,
              currentPositionMs = currentPositionMs,
              totalDurationMs = totalDurationMs,
              favoriteIds = favoriteIds,
              favoriteTracks = favoriteTracks,
              downloadedTracks = downloadedTracks,
              downloadStatusMap = downloadStatusMap,
              catalogueLaunchRequest = catalogueLaunchRequest,
              mediaController = mediaController,
              listenAccumulator = listenAccumulator,
              pendingSwitchQueue = pendingSwitchQueue,
              showFullPlayer = showFullPlayer,
              isNavVisible = isNavVisible,
            )
          }
        }
      }
      // No load effect is started for this tab. Favourites, downloads and their status map arrive
      // through the State holders the caller provides.
      WlRoute.RecordBagRoot -> {
        // The legacy favourites screen turns retry and favourite toggles into viewModel calls that
        // pass context. Each callback is remembered against viewModel and context only.
        if (useLegacyShell) {
          CrystalFavoritesScreen(
            items = favoriteTracks.value,
            favoriteIds = favoriteIds.value,
            downloadStatusMap = downloadStatusMap.value,
            currentPlayingSet = currentPlayingSet.value,
            isPlaying = isPlaying.value,
            onSelectSet = remember(viewModel, context) {
              { set -> playSet(viewModel, mediaController, listenAccumulator, currentPositionMs, pendingSwitchQueue, totalDurationMs, context, set) }
            },
            onTogglePlayPause = remember(savedPlaybackState, viewModel, context, currentPlayingSet) {
              { togglePlayPause(viewModel, context, mediaController, savedPlaybackState, currentPositionMs, currentPlayingSet, listenAccumulator, pendingSwitchQueue, totalDurationMs) }
            },
            onToggleFavorite = remember(viewModel, context) { { set -> viewModel.toggleFavorite(context, set) } },
            onRetryDownload = remember(viewModel, context) { { set -> viewModel.retryDownload(context, set) } },
            nestedScrollConnection = nestedScrollConnection,
            bottomPadding = 180.dp,
          )
        } else {
          // The themed record-bag content also receives currentTrackPins, which no legacy screen
          // is given.
          WhiteLabelTheme(paletteId = themeId.value) {
            MainScreenRecordBagSlot(
              viewModel = viewModel,
              context = context,
              savedPlaybackState = savedPlaybackState,
              currentPlayingSet = currentPlayingSet,
              navController = navController,
              nestedScrollConnection = nestedScrollConnection,
              favoriteTracks = favoriteTracks,
              favoriteIds = favoriteIds,
              downloadedTracks = downloadedTracks,
              downloadStatusMap = downloadStatusMap,
              currentTrackPins = currentTrackPins,
              isPlaying = isPlaying,
              mediaController = mediaController,
              listenAccumulator = listenAccumulator,
              currentPositionMs = currentPositionMs,
              pendingSwitchQueue = pendingSwitchQueue,
              totalDurationMs = totalDurationMs,
              showFullPlayer = showFullPlayer,
              isNavVisible = isNavVisible
            )()
          }
        }
      }
      // This tab starts no effect of its own. Its callbacks only navigate or start Google login
      // through the viewModel.
      WlRoute.StudioRoot -> {
        if (useLegacyShell) {
          // onDig switches tabs with selectTab instead of pushing a route. Admin and bug report
          // are pushed as new routes, and they render through their own branches further down.
          SettingsScreen(
            onAdmin = remember(navController) { { navController.push(WlRoute.Admin) } },
            onBugReport = remember(navController) { { navController.push(WlRoute.BugReport) } },
            onDig = remember(navController) { { navController.selectTab(WhiteLabelTab.DIG) } },
            onLoginWithGoogle = remember(viewModel, context) { { viewModel.loginWithGoogle(context) } },
            nestedScrollConnection = nestedScrollConnection,
            contentBottomPadding = 120.dp,
          )
        } else {
          // The themed studio gets the themeId holder itself as selectedTheme, together with
          // prefsManager and coroutineScope. A theme change made there flows back through themeId
          // and re-themes every route this slot renders.
          WhiteLabelTheme(paletteId = themeId.value) {
            MainScreenStudioSlot(
              coroutineScope = coroutineScope,
              prefsManager = prefsManager,
              navController = navController,
              viewModel = viewModel,
              context = context,
              nestedScrollConnection = nestedScrollConnection,
              themeId = themeId,
              autoDownloadFavoritesOnWifi = autoDownloadFavoritesOnWifi
            )()
          }
        }
      }
      is WlRoute.DjDetail -> {
        // Keyed by djName: moving from one DJ detail straight to another with a different name
        // restarts the load. Pushing the same name again keeps the running effect.
        LaunchedEffect(it.djName){ fetchDjDetail(viewModel, route = it) }
        // There is no legacy/themed split for this route. useLegacyShell is instead passed into
        // the content, which receives the selected detail and its loading flag as State holders.
        WhiteLabelTheme(paletteId = themeId.value) {
          DjDetailSlot(
            navController = navController,
            viewModel = viewModel,
            context = context,
            savedPlaybackState = savedPlaybackState,
            currentPlayingSet = currentPlayingSet,
            nestedScrollConnection = nestedScrollConnection,
            useLegacyShell = useLegacyShell,
            selectedDjDetail = selectedDJDetail,
            isDjDetailLoading = isDJDetailLoading,
            isPlaying = isPlaying,
            favoriteIds = favoriteIds,
            mediaController = mediaController,
            listenAccumulator = listenAccumulator,
            currentPositionMs = currentPositionMs,
            pendingSwitchQueue = pendingSwitchQueue,
            totalDurationMs = totalDurationMs,
            isNavVisible = isNavVisible
          )
        }
      }
      is WlRoute.SetDetail -> {
        // Keyed by album so each album's detail screen keeps its own state.
        key(it.albumId) {
          WhiteLabelTheme(paletteId = themeId.value) {
            // The whole route object is passed in, so the content reads its album and any other
            // route fields directly. The content also gets both catalogue request holders, the
            // same pair the dig content receives.
            MainScreenSetDetailSlot(
              route = it,
              viewModel = viewModel,
              navController = navController,
              context = context,
              savedPlaybackState = savedPlaybackState,
              currentPlayingSet = currentPlayingSet,
              nestedScrollConnection = nestedScrollConnection,
              isPlaying = isPlaying,
              currentPositionMs = currentPositionMs,
              totalDurationMs = totalDurationMs,
              favoriteIds = favoriteIds,
              favoriteTracks = favoriteTracks,
              downloadedTracks = downloadedTracks,
              downloadStatusMap = downloadStatusMap,
              isNavVisible = isNavVisible,
              catalogueRequestSeq = catalogueRequestSeq,
              catalogueLaunchRequest = catalogueLaunchRequest,
              mediaController = mediaController,
              listenAccumulator = listenAccumulator,
              pendingSwitchQueue = pendingSwitchQueue
            )()
          }
        }
      }
      // Admin always uses the themed rendering, even when it is reached from the legacy settings
      // screen, and it gets useLegacyShell to adjust itself.
      WlRoute.Admin -> {
        WhiteLabelTheme(paletteId = themeId.value) {
          MainScreenAdminSlot(
            viewModel = viewModel,
            navController = navController,
            nestedScrollConnection = nestedScrollConnection,
            useLegacyShell = useLegacyShell
          )()
        }
      }
      // The bug-report screen only needs the navigation controller, for example to leave the
      // route.
      WlRoute.BugReport -> {
        WhiteLabelTheme(paletteId = themeId.value) {
          MainScreenBugReportSlot(navController = navController)()
        }
      }
    }
  }
}
