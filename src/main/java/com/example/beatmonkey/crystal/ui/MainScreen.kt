/*
 * The app's root screen as MainActivity calls it: the login content while signed out, otherwise the
 * page of the current route (WhiteLabel pages, or the legacy Crystal pages when useLegacyShell is
 * on), the dock or the legacy nav bar, the full player, update banner, startup resume toast,
 * notification-permission dialog and splash. It owns the MediaController connection to
 * PlaybackService and the shared player holders (controller, listen accumulator, position,
 * duration, pending queue) that the helpers below read and write.
 */
package com.example.beatmonkey.crystal.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.example.beatmonkey.crystal.EXTRA_ALBUM_SONG_COUNT
import com.example.beatmonkey.crystal.EXTRA_BASE_ALBUM
import com.example.beatmonkey.crystal.EXTRA_BASE_ARTIST
import com.example.beatmonkey.crystal.EXTRA_BASE_TITLE
import com.example.beatmonkey.crystal.EXTRA_CLIENT_UNRESOLVED_ITEM
import com.example.beatmonkey.crystal.EXTRA_TRACKLIST_JSON
import com.example.beatmonkey.crystal.EXTRA_TRACKLIST_MEDIA_ID
import com.example.beatmonkey.crystal.EXTRA_TRACKLIST_SONG_ID
import com.example.beatmonkey.crystal.PlaybackPersistencePolicy
import com.example.beatmonkey.crystal.PlaybackService
import com.example.beatmonkey.crystal.canPushTracklistMetadataToSession
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.NotificationManager
import com.example.beatmonkey.crystal.data.OtaUpdatePolicy
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator
import com.example.beatmonkey.crystal.data.UpdateChecker
import com.example.beatmonkey.crystal.data.UpdateInfo
import com.example.beatmonkey.crystal.isUnconfirmedClientMediaItem
import com.example.beatmonkey.crystal.resolveConfirmedPlaybackSongId
import com.example.beatmonkey.crystal.resolveExternalMediaItemSync
import com.example.beatmonkey.crystal.resolveOwnedTracklist
import com.example.beatmonkey.crystal.resolveTracklistPushSongId
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelTheme
import com.example.beatmonkey.crystal.ui.whitelabel.CatalogueLaunchRequest
import com.example.beatmonkey.crystal.ui.whitelabel.STARTUP_RESUME_TOAST_DELAY_MS
import com.example.beatmonkey.crystal.ui.whitelabel.STARTUP_RESUME_TOAST_DURATION_MS
import com.example.beatmonkey.crystal.ui.whitelabel.StartupResumeToastModel
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelTab
import com.example.beatmonkey.crystal.ui.whitelabel.buildStartupResumeToastModel
import com.example.beatmonkey.crystal.ui.whitelabel.rememberWhiteLabelNavController
import com.google.gson.Gson
import kotlinx.coroutines.delay

/**
 * All state below is remembered in this composable and handed on as State objects, not values, so
 * every helper and content class writes to the same holders and readers see changes on their next
 * read.
 */
@Composable
fun MainScreen(
    openPlayerResume: Boolean,
    onPlayerClosed: () -> Unit,
    openTracklistResume: Boolean,
    onTracklistDone: () -> Unit,
    viewModel: LivesetViewModel,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val navController = rememberWhiteLabelNavController()
    // Remembered once; the flows collected from it use their initial values (palette 0, new shell)
    // until the first emission arrives.
    val prefsManager = remember { NavidromeClient.preferencesManager }
    val themeId = prefsManager.themeIdFlow.collectAsState(initial = 0)
    val useLegacyShell by prefsManager.useLegacyShellFlow.collectAsState(initial = false)

    // Each of these subscribes for as long as MainScreen is composed; effects and click lambdas
    // read them through .value, so they see the latest value at that moment rather than the one at
    // launch.
    val authState = viewModel.authState.collectAsState()
    val savedPlaybackState = viewModel.savedPlaybackState.collectAsState()
    val currentPlayingSet = viewModel.currentPlayingSet.collectAsState()
    val isPlaying = viewModel.isPlaying.collectAsState()
    val djs = viewModel.djs.collectAsState()
    val discoverDJs = viewModel.discoverDJs.collectAsState()
    val favoriteIds = viewModel.favoriteIds.collectAsState()
    val favoriteTracks = viewModel.favoriteTracks.collectAsState()
    val downloadedTracks = viewModel.downloadedTracks.collectAsState()
    val downloadStatusMap = viewModel.downloadStatusMap.collectAsState()
    val currentTrackPins = viewModel.currentTrackPins.collectAsState()
    val autoDownloadFavoritesOnWifi = viewModel.autoDownloadFavoritesOnWifi.collectAsState()
    val selectedDJDetail = viewModel.selectedDJDetail.collectAsState()
    val isDJDetailLoading = viewModel.isDJDetailLoading.collectAsState()
    val tracklist = viewModel.tracklist.collectAsState()
    val tracklistOwnerId = viewModel.tracklistOwnerId.collectAsState()
    val pendingPlayRequest = viewModel.pendingPlayRequest.collectAsState()

    // Null until a controller is connected and again after disposal; every player helper below
    // checks it and falls back to the remembered or saved set when it is missing.
    val mediaController = remember { mutableStateOf<MediaController?>(null) }
    // Counts listen time for the playing set; flushListenAccumulator takes it and sets the holder
    // to null, so each accumulator is reported at most once.
    val listenAccumulator = remember { mutableStateOf<PlaybackListenAccumulator?>(null) }
    // Queue that came with the last play request; playSet drops it when the set being started is
    // not in it, and resolveQueueMatchForConfirmed searches it before the view model's queue.
    val pendingSwitchQueue = remember { mutableStateOf<List<LivesetItem>?>(null) }
    // Updated by the 500 ms ticker while playing, and directly by seek, skip, playSet and the
    // lifecycle observer, so the UI does not wait for the next tick.
    val currentPositionMs = remember { mutableLongStateOf(0L) }
    // Stays at the last positive value: the ticker and the external sync write it only when a
    // duration above zero is known.
    val totalDurationMs = remember { mutableLongStateOf(0L) }
    val showFullPlayer = remember { mutableStateOf(false) }
    val showTracklistDirectly = remember { mutableStateOf(false) }
    val isNavVisible = remember { mutableStateOf(true) }
    // Shares isNavVisible with the dock's AnimatedVisibility below, so scrolling in the content
    // can hide and show the bottom bar.
    val nestedScrollConnection = remember { NavVisibilityScrollConnection(isNavVisible) }
    val catalogueRequestSeq = remember { mutableLongStateOf(0L) }
    val catalogueLaunchRequest = remember { mutableStateOf<CatalogueLaunchRequest?>(null) }
    val showSplash = remember { mutableStateOf(true) }
    // Drives the toast's visibility; it goes back to null after the display time.
    val activeStartupResumeToast = remember { mutableStateOf<StartupResumeToastModel?>(null) }
    // Set together with the active model but never cleared here, so the toast content still has a
    // model after visibility turns off.
    val renderedStartupToast = remember { mutableStateOf<StartupResumeToastModel?>(null) }
    val startupResumeToastConsumed = remember { mutableStateOf(false) }
    val showNotificationPermissionDialog = remember { mutableStateOf(false) }
    val showUpdateBanner = remember { mutableStateOf(false) }
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val showNotificationSheet = remember { mutableStateOf(false) }
    val unreadCount = NotificationManager.unreadCount.collectAsState()
    val isCasting = CastManager.isCasting.collectAsState()
    val castDeviceName by CastManager.castDeviceName.collectAsState()
    val isSonosActive = SonosManager.isSonosActive.collectAsState()
    val activeSpeaker by SonosManager.activeSpeaker.collectAsState()

    // Null when the loaded tracklist does not belong to the playing set; the session push below
    // returns on null.
    val ownedTracklist = resolveOwnedTracklist(
        currentPlayingSet.value?.id, tracklist.value, tracklistOwnerId.value, viewModel::areSetIdsEquivalent,
    )
    // Falls back to the saved playback state so the dock and full player can show the last set
    // before anything plays; it can still be null, which each use checks.
    val activeDisplaySet = currentPlayingSet.value ?: savedPlaybackState.value.toLivesetItem()
    // Example: with no duration from the player yet and a set of 3600 s, the total becomes
    // 3_600_000 ms.
    val effectiveTotalMs = if (totalDurationMs.longValue > 0L) totalDurationMs.longValue
        else (activeDisplaySet?.durationSeconds ?: 0L) * 1000L
    // The result callback is empty, so nothing here reacts to a grant or a denial; the launcher
    // only goes to the permission dialog slot.
    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Controller connection and player listener, released when MainScreen leaves the composition.
    DisposableEffect(Unit) {
        // Keyed on Unit, so the controller is connected once per stay in the composition, not on
        // every recomposition; the returned result releases it when MainScreen leaves.
        MainScreenControllerEffect(
            viewModel, context, mediaController, pendingSwitchQueue, currentPositionMs, totalDurationMs, listenAccumulator,
        ).invoke(this) as androidx.compose.runtime.DisposableEffectResult
    }
    // Wi-Fi check on resume; position saved and listen time flushed on pause/stop.
    DisposableEffect(lifecycleOwner) {
        // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
        // released.
        MainScreenLifecycleEffect(
            lifecycleOwner, viewModel, context, mediaController, currentPositionMs, listenAccumulator,
        ).invoke(this) as androidx.compose.runtime.DisposableEffectResult
    }
    LaunchedEffect(Unit) {
        // Offline data is loaded before the permission and update checks in this same coroutine.
        viewModel.loadOfflineData(context)
        // The dialog is asked for only on Android 13 and up, when the permission is missing and
        // the prompted flag in beatmonkey_prefs is still false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !context.getSharedPreferences("beatmonkey_prefs", Context.MODE_PRIVATE).getBoolean("notification_permission_prompted", false)
        ) {
            showNotificationPermissionDialog.value = true
        }
        UpdateChecker.cleanupDisallowedBetaOtaState(context)
        // A failing update check is logged and skipped so the startup effect still finishes.
        try {
            // The info is stored before the banner flag; the banner's visibility also requires a
            // non-null info, so it never shows empty.
            OtaUpdatePolicy.runStartupUpdateCheckIfAllowed(checkAction = UpdateChecker::checkForUpdate) { info ->
                updateInfo.value = info
                showUpdateBanner.value = true
                NotificationManager.addUpdateNotification(info)
            }
        } catch (e: Exception) {
            android.util.Log.w("MainScreen", "Startup update check failed: ${e.message}")
        }
    }
    LaunchedEffect(Unit) {
        // Collects for as long as MainScreen is composed; each action is handled by
        // PlaybackActionCollector with the same shared holders as the helpers below.
        viewModel.playbackAction.collect(
            PlaybackActionCollector(
                viewModel, context, mediaController, savedPlaybackState, currentPositionMs, currentPlayingSet,
                listenAccumulator, pendingSwitchQueue, totalDurationMs, djs,
            )
        )
    }
    // A play request from the view model (album, share, moment) is played here.
    LaunchedEffect(pendingPlayRequest.value) {
        // The effect restarts whenever the request object changes; a null request does nothing.
        val request = pendingPlayRequest.value ?: return@LaunchedEffect
        playSet(viewModel, mediaController, listenAccumulator, currentPositionMs, pendingSwitchQueue, totalDurationMs, context, request.item, request.startPositionMs)
        // Assigned after playSet because playSet clears a pending queue that does not contain the
        // set; assigning first could let it drop the request's own queue.
        pendingSwitchQueue.value = request.queue
        request.queue?.let { viewModel.setCurrentQueue(it) }
        val moment = request.momentSnapshot
        // Moment values win over the item's; example: no moment and startPositionMs 90_500 give
        // setId and mediaId equal to the item id and startSeconds 90.
        viewModel.trackStart(
            trackId = request.item.id,
            setId = moment?.setId ?: request.item.id,
            mediaId = moment?.mediaId ?: request.item.id,
            momentKey = moment?.momentKey,
            startSeconds = moment?.startSeconds ?: request.startPositionMs?.let { (it / 1000L).toInt() },
            source = request.source,
            eventId = request.startEventId,
        )
        if (request.openPlayer) showFullPlayer.value = true
        // Cleared last, after playback, queue, stats and player flag are handled.
        viewModel.clearPendingPlayRequest()
    }
    // Position ticker while playing.
    LaunchedEffect(mediaController.value, isPlaying.value) {
        // Restarted whenever the controller or playing flag changes; the do-while reads at least
        // once, so pausing still records the final position before the loop ends.
        val controller = mediaController.value ?: return@LaunchedEffect
        do {
            currentPositionMs.longValue = controller.currentPosition.coerceAtLeast(0L)
            // An unknown duration (negative in Media3) leaves the last stored total untouched.
            if (controller.duration > 0L) totalDurationMs.longValue = controller.duration
            delay(500L)
        } while (isPlaying.value)
    }
    LaunchedEffect(currentPlayingSet.value?.id) {
        val set = currentPlayingSet.value ?: return@LaunchedEffect
        // Keyed on the set id only, so the tracklist is fetched once per set change unless the
        // loaded one already belongs to it; a null tracklist URL is passed as an empty string.
        if (!viewModel.isTracklistCurrentFor(set.id)) viewModel.fetchTracklist(set.tracklistUrl.orEmpty(), set)
    }
    // The owned tracklist goes to the session so the notification shows the current track.
    LaunchedEffect(ownedTracklist, mediaController.value) {
        val tl = ownedTracklist ?: return@LaunchedEffect
        val controller = mediaController.value ?: return@LaunchedEffect
        // The playing set is read when the effect runs and is not a key; changes to it alone do
        // not re-send the tracklist.
        val set = currentPlayingSet.value ?: return@LaunchedEffect
        val item = controller.currentMediaItem
        val extras = item?.mediaMetadata?.extras
        val songId = item?.let { extractConfirmedSongId(it) }
        // A missing count reads as -1 and becomes null, as does zero, so only positive counts
        // reach the check.
        val albumSongCount = extras?.getInt(EXTRA_ALBUM_SONG_COUNT, -1)?.takeIf { it > 0 }
        // The push is skipped unless the check accepts the set, owner, media id, confirmed song id
        // and album values together.
        if (!canPushTracklistMetadataToSession(set.id, tracklistOwnerId.value, item?.mediaId, songId,
                extras?.getString("albumId"), albumSongCount, viewModel::areSetIdsEquivalent)) return@LaunchedEffect
        val args = Bundle().apply {
            putString(EXTRA_TRACKLIST_MEDIA_ID, item?.mediaId ?: set.id)
            // A null song id is sent as an empty string.
            putString(EXTRA_TRACKLIST_SONG_ID, resolveTracklistPushSongId(set.id, tracklistOwnerId.value, songId, viewModel::areSetIdsEquivalent).orEmpty())
            putString(EXTRA_TRACKLIST_JSON, tracklistJson(Gson(), tl))
            putString(EXTRA_BASE_TITLE, set.title)
            putString(EXTRA_BASE_ARTIST, set.djName)
            putString(EXTRA_BASE_ALBUM, set.festivalName)
        }
        // All data travels in args; the command's own extras stay empty.
        controller.sendCustomCommand(SessionCommand("action_update_tracklist_metadata", Bundle.EMPTY), args)
    }
    LaunchedEffect(Unit) {
        // Runs once after the startup delay; when the toast was already consumed nothing is shown.
        delay(STARTUP_RESUME_TOAST_DELAY_MS)
        if (!startupResumeToastConsumed.value) {
            val model = buildStartupResumeToastModel(savedPlaybackState.value, isPlaying.value)
            activeStartupResumeToast.value = model
            // A null model shows nothing and leaves the consumed flag false; otherwise the toast
            // stays up for the display time, then hides and is marked consumed.
            if (model != null) {
                renderedStartupToast.value = model
                delay(STARTUP_RESUME_TOAST_DURATION_MS)
                activeStartupResumeToast.value = null
                startupResumeToastConsumed.value = true
            }
        }
    }
    LaunchedEffect(openPlayerResume) {
        // Only opens the player; a false value never closes it.
        if (openPlayerResume) showFullPlayer.value = true
    }
    // Remembers that the player has been open, so onPlayerClosed fires only on a real
    // open-then-close, not on the first composition where the flag starts false.
    val playerWasShown = remember { mutableStateOf(false) }
    LaunchedEffect(showFullPlayer.value) {
        if (showFullPlayer.value) playerWasShown.value = true
        else if (playerWasShown.value) {
            playerWasShown.value = false
            onPlayerClosed()
        }
    }
    LaunchedEffect(openTracklistResume) {
        // Opens the player straight into the tracklist, then calls onTracklistDone at once so the
        // caller can reset its resume flag.
        if (openTracklistResume) {
            showFullPlayer.value = true
            showTracklistDirectly.value = true
            onTracklistDone()
        }
    }
    // Enabled only while the player is open or the nav stack can pop; otherwise back goes to the
    // system. The open player is closed before any page is popped.
    BackHandler(enabled = showFullPlayer.value || navController.canPop) {
        if (showFullPlayer.value) showFullPlayer.value = false else navController.pop()
    }

    // The effects above are declared before this return, so the controller connection, listeners
    // and tickers run while signed out too.
    if (authState.value !is AuthState.LoggedIn) {
        LoginContent(viewModel, context, authState)()
        return
    }

    Box(modifier = Modifier.fillMaxSize().background(if (useLegacyShell) Color.Black else LocalWhiteLabelColors.current.paper)) {
        MainScreenContentSlot(
            navController, discoverDJs, viewModel, useLegacyShell, context, savedPlaybackState, currentPlayingSet,
            nestedScrollConnection, mediaController, listenAccumulator, currentPositionMs, pendingSwitchQueue,
            totalDurationMs, themeId, ownedTracklist, isPlaying, catalogueRequestSeq, catalogueLaunchRequest,
            isNavVisible, showFullPlayer, favoriteIds, favoriteTracks, downloadedTracks, downloadStatusMap,
            currentTrackPins, coroutineScope, prefsManager, autoDownloadFavoritesOnWifi, selectedDJDetail, isDJDetailLoading,
        )()

        // The dock replaces the tab bar only when there is a set to show; without one, picking a
        // tab also makes the bar visible again.
        if (!useLegacyShell) {
            AnimatedVisibility(
                visible = isNavVisible.value,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
            ) {
                WhiteLabelTheme(paletteId = themeId.value) {
                    val colors = LocalWhiteLabelColors.current
                    val set = activeDisplaySet
                    if (set != null) {
                        MainScreenDockContent(
                            colors.tabBarBg, colors.tabBarTopDivider, set, viewModel, ownedTracklist, effectiveTotalMs,
                            context, savedPlaybackState, currentPlayingSet, castDeviceName.orEmpty(),
                            activeSpeaker?.roomName.orEmpty(), navController, isPlaying, currentPositionMs, mediaController,
                            listenAccumulator, pendingSwitchQueue, totalDurationMs, showFullPlayer, isCasting, isSonosActive,
                            isNavVisible,
                        ).Content()
                    } else {
                        com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelTabBar(
                            selectedTab = navController.selectedTab,
                            onTabSelected = { tab -> navController.selectTab(tab); isNavVisible.value = true },
                            modifier = Modifier.background(colors.tabBarBg).navigationBarsPadding(),
                        )
                    }
                }
            }
        } else {
            // The legacy shell has no scroll-driven hiding; its bar is always shown, and
            // play/pause goes through the same togglePlayPause as elsewhere.
            LegacyBottomBar(
                navController.selectedTab, { tab -> navController.selectTab(tab) }, activeDisplaySet, isPlaying.value,
                onTogglePlayPause = {
                    togglePlayPause(viewModel, context, mediaController, savedPlaybackState, currentPositionMs, currentPlayingSet, listenAccumulator, pendingSwitchQueue, totalDurationMs)
                },
                onShowFullPlayer = { showFullPlayer.value = true },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
            // The notification button and sheet exist only in the legacy shell.
            Box(modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp)) {
                NotificationSheetButton(showNotificationSheet, unreadCount)()
            }
            if (showNotificationSheet.value) {
                CrystalNotificationSheet(onDismiss = { showNotificationSheet.value = false })
            }
        }

        val displaySet = activeDisplaySet
        AnimatedVisibility(
            visible = showFullPlayer.value && displaySet != null,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // The visible condition does not narrow the type inside the content, so the null check
            // is repeated before the content is built.
            if (displaySet != null) {
                MainScreenAnimatedVisibilityContent(
                    displaySet, useLegacyShell, savedPlaybackState, viewModel, context, currentPlayingSet, djs,
                    ownedTracklist, navController, currentPositionMs, totalDurationMs, isPlaying, mediaController,
                    listenAccumulator, pendingSwitchQueue, showFullPlayer, favoriteIds, currentTrackPins,
                    showTracklistDirectly, themeId, isNavVisible,
                ).Content()
            }
        }

        val info = updateInfo.value
        AnimatedVisibility(
            visible = showUpdateBanner.value && info != null,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding(),
        ) {
            // Same pattern: info is checked again inside the content.
            if (info != null) MainScreenUpdateBannerSlot(themeId, info, context, showUpdateBanner)()
        }

        // Raised 140 dp from the bottom so the toast sits above the dock.
        AnimatedVisibility(
            visible = activeStartupResumeToast.value != null,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 140.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            WhiteLabelTheme(paletteId = themeId.value) {
                val toast = StartupToastContent(
                    renderedStartupToast, startupResumeToastConsumed, currentPlayingSet, savedPlaybackState, viewModel,
                    context, activeStartupResumeToast, mediaController, listenAccumulator, currentPositionMs,
                    pendingSwitchQueue, totalDurationMs, showFullPlayer,
                )
                // with(toast) brings the toast's members into scope so invoke is called with the
                // AnimatedVisibility scope as its receiver.
                with(toast) { this@AnimatedVisibility.invoke() }
            }
        }

        if (showNotificationPermissionDialog.value) {
            WhiteLabelTheme(paletteId = themeId.value) {
                MainScreenNotificationPermissionSlot(context, notificationPermissionLauncher, showNotificationPermissionDialog)()
            }
        }

        // Drawn last in the Box, so the splash lies over everything else until it clears its own
        // flag.
        if (showSplash.value) SplashOverlayContent(showSplash)()
    }
}

// The legacy shell's bottom: a mini player for the active set above a nav bar of the four tabs.
@Composable
private fun LegacyBottomBar(
    selectedTab: WhiteLabelTab,
    onTabSelected: (WhiteLabelTab) -> Unit,
    activeSet: LivesetItem?,
    isPlaying: Boolean,
    onTogglePlayPause: () -> Unit,
    onShowFullPlayer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list order is the bar order, and each entry pairs the tab with its label and icon.
    val tabs = listOf(
        WhiteLabelTab.DIG to NavTabItem("Ontdek", Icons.Filled.Explore),
        WhiteLabelTab.CATALOGUE to NavTabItem("Bibliotheek", Icons.Filled.LibraryMusic),
        WhiteLabelTab.RECORD_BAG to NavTabItem("Favorieten", Icons.Filled.Favorite),
        WhiteLabelTab.STUDIO to NavTabItem("Instellingen", Icons.Filled.Settings),
    )
    Column(modifier = modifier.fillMaxWidth()) {
        // The mini player appears only with an active set; clicking the row opens the full player,
        // while the play button handles its own clicks.
        if (activeSet != null) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFF1F1F24)).clickable(onClick = onShowFullPlayer)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(activeSet.title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(activeSet.djName, color = Color.White.copy(alpha = 0.7f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = onTogglePlayPause) {
                    Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (isPlaying) "Pauze" else "Afspelen", tint = Color.White)
                }
            }
        }
        NavigationBar(containerColor = Color.Black) {
            // The destructured tab is compared with the selected one for the highlight; a click
            // only reports the tab.
            tabs.forEach { (tab, item) ->
                NavigationBarItem(
                    selected = tab == selectedTab,
                    onClick = { onTabSelected(tab) },
                    icon = { Icon(item.icon, contentDescription = item.title) },
                    label = { Text(item.title) },
                )
            }
        }
    }
}

// ---- Player helpers: the shared holders are passed in, so every caller acts on the same state. ----

/** Loads [set] into the controller and starts it; without a controller the set is only remembered. */
internal fun playSet(
    viewModel: LivesetViewModel,
    mediaController: MutableState<MediaController?>,
    listenAccumulator: MutableState<PlaybackListenAccumulator?>,
    currentPositionMs: MutableLongState,
    pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    totalDurationMs: MutableLongState,
    context: Context,
    set: LivesetItem,
    startPositionMs: Long? = null,
) {
    val controller = mediaController.value
    // The old listen is reported first, as not completed, at the controller's position or, without
    // a controller, the stored one.
    flushListenAccumulator(viewModel, listenAccumulator, false, controller?.currentPosition?.coerceAtLeast(0L) ?: currentPositionMs.longValue)
    // Example: a queue of [A, B] is dropped when C starts and kept when B starts; with no queue,
    // null == true is false and nothing changes.
    if (pendingSwitchQueue.value?.none { it.id == set.id } == true) pendingSwitchQueue.value = null
    viewModel.setCurrentPlayingSet(set)
    // Example: a start of -500 or none becomes 0; the UI position is set before the controller
    // reports.
    val start = (startPositionMs ?: 0L).coerceAtLeast(0L)
    currentPositionMs.longValue = start
    // The set's own length is used until the ticker reads a positive duration from the controller.
    totalDurationMs.longValue = set.durationSeconds * 1000L
    if (controller != null) {
        val extras = Bundle().apply {
            putString("albumId", set.id)
            putString("audioUrl", set.audioUrl)
            // Marks the item as built by the client; isMediaItemUnconfirmed treats it as
            // unconfirmed until a confirmed song id is found.
            putBoolean(EXTRA_CLIENT_UNRESOLVED_ITEM, true)
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(set.title)
            .setArtist(set.djName)
            .setAlbumTitle(set.festivalName)
            .setArtworkUri(set.coverUrl.takeIf { it.isNotBlank() }?.let { android.net.Uri.parse(it) })
            .setExtras(extras)
            .build()
        val item = MediaItem.Builder()
            .setMediaId(set.id)
            .setMediaMetadata(metadata)
            .setRequestMetadata(
                MediaItem.RequestMetadata.Builder()
                    .setMediaUri(set.audioUrl.takeIf { it.isNotBlank() }?.let { android.net.Uri.parse(it) })
                    .setExtras(extras)
                    .build()
            )
            .build()
        // setMediaItem with a start position replaces the whole playlist with this single item
        // before prepare and play.
        controller.setMediaItem(item, start)
        controller.prepare()
        controller.play()
    }
    // Saved even without a controller; the last argument is true only when a controller was there
    // to start it.
    viewModel.savePlaybackState(context, set, start, controller != null)
}

/** Play/pause when something is loaded; otherwise starts the current or saved set where it was left. */
internal fun togglePlayPause(
    viewModel: LivesetViewModel,
    context: Context,
    mediaController: MutableState<MediaController?>,
    savedPlaybackState: State<SavedPlaybackState?>,
    currentPositionMs: MutableLongState,
    currentPlayingSet: State<LivesetItem?>,
    listenAccumulator: MutableState<PlaybackListenAccumulator?>,
    pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    totalDurationMs: MutableLongState,
) {
    val controller = mediaController.value
    // Counts as loaded only with a current item and a non-idle state; an idle or empty controller
    // falls through and the set is loaded again.
    if (controller != null && controller.currentMediaItem != null && controller.playbackState != Player.STATE_IDLE) {
        if (controller.isPlaying) controller.pause() else controller.play()
        return
    }
    val saved = savedPlaybackState.value
    // Nothing to play when there is neither a current nor a saved set.
    val set = currentPlayingSet.value ?: saved?.toLivesetItem() ?: return
    // Example: a saved state for the same set with positionMs 0 and positionSeconds 125 resumes at
    // 125_000 ms; a saved state for another set uses the stored position instead.
    val startMs = if (saved != null && saved.albumId == set.id) {
        if (saved.positionMs > 0L) saved.positionMs else saved.positionSeconds * 1000L
    } else currentPositionMs.longValue
    playSet(viewModel, mediaController, listenAccumulator, currentPositionMs, pendingSwitchQueue, totalDurationMs, context, set, startMs)
}

/** Seeks the loaded set, or starts the active set at [positionMs] when nothing is loaded. */
internal fun seekToPositionMs(
    mediaController: MutableState<MediaController?>,
    currentPlayingSet: State<LivesetItem?>,
    savedPlaybackState: State<SavedPlaybackState?>,
    viewModel: LivesetViewModel,
    listenAccumulator: MutableState<PlaybackListenAccumulator?>,
    currentPositionMs: MutableLongState,
    pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    totalDurationMs: MutableLongState,
    context: Context,
    positionMs: Long,
) {
    val controller = mediaController.value
    // Negative targets become 0 before the policy sees them.
    val target = positionMs.coerceAtLeast(0L)
    PlaybackPersistencePolicy.seek(
        positionMs = target,
        loaded = controller != null && controller.currentMediaItem != null && controller.playbackState != Player.STATE_IDLE,
        confirmedPlaying = { controller?.isPlaying == true },
        seekLoaded = { ms -> controller?.seekTo(ms); currentPositionMs.longValue = ms },
        startUnloaded = { ms ->
            val set = currentPlayingSet.value ?: savedPlaybackState.value?.toLivesetItem()
            if (set != null) playSet(viewModel, mediaController, listenAccumulator, currentPositionMs, pendingSwitchQueue, totalDurationMs, context, set, ms)
        },
        requestPlay = { controller?.play() },
        persist = { ms -> viewModel.updatePlaybackPosition(context, ms, controller?.isPlaying, controller?.currentMediaItem?.mediaId) },
    )
}

/**
 * Maps a slider fraction to milliseconds and hands it to seekToPositionMs.
 */
internal fun mainScreenSeekToFraction(
    mediaController: MutableState<MediaController?>,
    currentPlayingSet: State<LivesetItem?>,
    totalDurationMs: MutableLongState,
    viewModel: LivesetViewModel,
    listenAccumulator: MutableState<PlaybackListenAccumulator?>,
    currentPositionMs: MutableLongState,
    pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    context: Context,
    savedPlaybackState: State<SavedPlaybackState?>,
    fraction: Float,
) {
    // Example: no player duration, a set of 3600 s and fraction 0.5 give a target of 1_800_000 ms;
    // a fraction of 1.3 is clamped to the end.
    val durationMs = totalDurationMs.longValue.takeIf { it > 0L }
        ?: ((currentPlayingSet.value?.durationSeconds ?: 0L) * 1000L)
    // With no known length the seek is ignored.
    if (durationMs <= 0L) return
    val target = (durationMs * fraction.coerceIn(0f, 1f)).toLong()
    seekToPositionMs(mediaController, currentPlayingSet, savedPlaybackState, viewModel, listenAccumulator, currentPositionMs, pendingSwitchQueue, totalDurationMs, context, target)
}

/**
 * Both skips do nothing without a controller; unlike seeking they never start an unloaded set.
 */
internal fun mainScreenSkip15Back(viewModel: LivesetViewModel, context: Context, mediaController: MutableState<MediaController?>, currentPositionMs: MutableLongState) =
    mainScreenSkipBy(viewModel, context, mediaController, currentPositionMs, -15_000L)

internal fun mainScreenSkip15Forward(viewModel: LivesetViewModel, context: Context, mediaController: MutableState<MediaController?>, currentPositionMs: MutableLongState) =
    mainScreenSkipBy(viewModel, context, mediaController, currentPositionMs, 15_000L)

private fun mainScreenSkipBy(viewModel: LivesetViewModel, context: Context, mediaController: MutableState<MediaController?>, currentPositionMs: MutableLongState, deltaMs: Long) {
    val controller = mediaController.value ?: return
    // Example: at 10_000 ms, going back gives 0, not -5_000; going forward is capped at the
    // duration only when the controller knows it.
    var target = (controller.currentPosition + deltaMs).coerceAtLeast(0L)
    if (controller.duration > 0L) target = target.coerceAtMost(controller.duration)
    controller.seekTo(target)
    currentPositionMs.longValue = target
    // The stored position and the saved state follow the seek at once.
    viewModel.updatePlaybackPosition(context, target, controller.isPlaying, controller.currentMediaItem?.mediaId)
}

/** Jumps the current set to its end so it counts as played; false when [itemId] is not the loaded item. */
internal fun mainScreenMarkCurrentAsPlayed(
    viewModel: LivesetViewModel,
    context: Context,
    mediaController: MutableState<MediaController?>,
    totalDurationMs: MutableLongState,
    currentPositionMs: MutableLongState,
    itemId: String,
    durationMs: Long,
): Boolean {
    val controller = mediaController.value ?: return false
    val current = controller.currentMediaItem ?: return false
    // The loaded item must match by exact id or by the view model's equivalence check.
    if (current.mediaId != itemId && !viewModel.areSetIdsEquivalent(current.mediaId, itemId)) return false
    // Example: an unknown controller duration and durationMs 3_600_000 give an end of 3_600_000;
    // with no positive value the call returns false.
    val endMs = listOf(controller.duration, durationMs, totalDurationMs.longValue).firstOrNull { it > 0L } ?: return false
    controller.seekTo(endMs)
    // Paused after the seek so it stays at the end, and the position is saved as not playing.
    controller.pause()
    currentPositionMs.longValue = endMs
    viewModel.updatePlaybackPosition(context, endMs, false, current.mediaId)
    return true
}

/**
 * Plain read and write wrappers over the holders, so callers outside this file act on the same
 * State objects.
 */
internal fun mainScreenPositionMs(state: MutableLongState): Long = state.longValue
internal fun mainScreenDurationMs(state: MutableLongState): Long = state.longValue
internal fun mainScreenIsPlaying(state: State<Boolean>): Boolean = state.value
internal fun mainScreenFavoriteIds(state: State<Set<String>>): Set<String> = state.value
internal fun mainScreenCurrentTrackPins(state: State<List<com.example.beatmonkey.crystal.data.PinItem>>) = state.value
internal fun mainScreenThemeId(state: State<Int>): Int = state.value
internal fun mainScreenMediaController(state: MutableState<MediaController?>): MediaController? = state.value
internal fun mainScreenDjs(state: State<List<com.example.beatmonkey.crystal.data.DJItem>>) = state.value
internal fun mainScreenShowTracklistDirectly(state: MutableState<Boolean>): Boolean = state.value
internal fun mainScreenSetShowFullPlayer(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun mainScreenSetShowTracklistDirectly(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun mainScreenSetNavVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ---- Listener helpers ----

internal typealias ListenAccumulatorState = PlaybackListenAccumulator?

/** A client-built item stays unconfirmed until the service gives it a song id. */
internal fun isMediaItemUnconfirmed(item: MediaItem?): Boolean {
    // A missing item counts as confirmed.
    if (item == null) return false
    // This flag is set by playSet for every item it builds.
    val flagged = item.mediaMetadata.extras?.getBoolean(EXTRA_CLIENT_UNRESOLVED_ITEM, false) == true
    return isUnconfirmedClientMediaItem(flagged, extractConfirmedSongId(item))
}

/**
 * The song id extra is tried first; the URI comes from the local configuration, else from the
 * request metadata.
 */
internal fun extractConfirmedSongId(item: MediaItem): String? = resolveConfirmedPlaybackSongId(
    item.mediaMetadata.extras?.getString("songId"),
    (item.localConfiguration?.uri ?: item.requestMetadata.mediaUri)?.toString(),
)

internal fun captureConfirmedIdentity(controller: MediaController, viewModel: LivesetViewModel) {
    val item = controller.currentMediaItem
    // With no item or an unconfirmed one the identity is cleared, so an earlier identity is not
    // kept.
    if (item == null || isMediaItemUnconfirmed(item)) {
        viewModel.updateConfirmedPlaybackIdentity(null, null, null)
        return
    }
    val extras = item.mediaMetadata.extras
    viewModel.updateConfirmedPlaybackIdentity(
        item.mediaId,
        extractConfirmedSongId(item),
        extras?.getString("albumId"),
        extras?.getInt(EXTRA_ALBUM_SONG_COUNT, -1)?.takeIf { it > 0 },
    )
}

/** An item the app did not start (notification, car, another controller) becomes the playing set. */
internal fun syncExternalMediaItemIfNeeded(
    viewModel: LivesetViewModel,
    controller: MediaController,
    context: Context,
    pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    currentPositionMs: MutableLongState,
    totalDurationMs: MutableLongState,
    item: MediaItem,
) {
    val extras = item.mediaMetadata.extras
    // Items flagged as per-track metadata never replace the playing set.
    if (extras?.getBoolean("wl_is_per_track_metadata", false) == true) return
    val shouldSync = resolveExternalMediaItemSync(
        viewModel.currentPlayingSet.value?.id,
        item.mediaId,
        extractConfirmedSongId(item),
        extras?.getString("albumId"),
        extras?.getInt(EXTRA_ALBUM_SONG_COUNT, -1)?.takeIf { it > 0 },
        viewModel::areSetIdsEquivalent,
    )
    if (!shouldSync) return
    val durationMs = controller.duration.coerceAtLeast(0L)
    // A queue entry is preferred, so its full details are kept; otherwise a set is built from the
    // item's metadata.
    val set = resolveQueueMatchForConfirmed(viewModel, pendingSwitchQueue, item.mediaId) ?: buildLivesetFromMediaItem(item, durationMs)
    val positionMs = controller.currentPosition.coerceAtLeast(0L)
    viewModel.setCurrentPlayingSet(set)
    currentPositionMs.longValue = positionMs
    // Example: an unknown controller duration and a set of 3600 s store 3_600_000 ms; when both
    // are 0 the stored total is left alone.
    val total = if (durationMs > 0L) durationMs else set.durationSeconds * 1000L
    if (total > 0L) totalDurationMs.longValue = total
    viewModel.savePlaybackState(context, set, positionMs, controller.isPlaying)
}

/**
 * A zero length becomes null; elapsedRealtime keeps counting through wall-clock changes.
 */
internal fun createAccumulatorForSet(set: LivesetItem): PlaybackListenAccumulator = PlaybackListenAccumulator(
    trackId = set.id,
    durationSeconds = set.durationSeconds.takeIf { it > 0L },
    trackTitle = set.title,
    artist = set.djName,
    monotonicClockMs = { SystemClock.elapsedRealtime() },
)

/** Sends the accumulated listen time as a play stat and clears the holder. */
internal fun flushListenAccumulator(
    viewModel: LivesetViewModel,
    listenAccumulator: MutableState<ListenAccumulatorState>,
    completed: Boolean,
    positionMs: Long,
) {
    val accumulator = listenAccumulator.value ?: return
    // The holder is cleared before the stat is built, so a second flush finds null and reports
    // nothing twice.
    listenAccumulator.value = null
    val stat = accumulator.buildPlayStatRequest(completed)
    // An empty, uncompleted listen is dropped, though the accumulator is already gone.
    if (stat.listen_duration_seconds <= 0.0 && !completed) return
    viewModel.trackPlay(
        trackId = stat.track_id,
        durationSec = stat.duration_seconds,
        trackTitle = stat.track_title,
        artist = stat.artist,
        listenDurationSec = stat.listen_duration_seconds,
        listenPositionSec = positionMs.coerceAtLeast(0L) / 1000.0,
        completed = completed,
    )
}

/** The set of the pending queue (else the view model's queue) that [mediaId] names. */
internal fun resolveQueueMatchForConfirmed(
    viewModel: LivesetViewModel,
    pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    mediaId: String,
): LivesetItem? {
    if (mediaId.isBlank()) return null
    // The pending queue comes first; an exact id anywhere in the list beats an equivalent id, even
    // when the equivalent entry appears earlier.
    val candidates = pendingSwitchQueue.value.orEmpty() + viewModel.currentQueue.value
    return candidates.firstOrNull { it.id == mediaId } ?: candidates.firstOrNull { viewModel.areSetIdsEquivalent(it.id, mediaId) }
}

/** A transfer reports position 0 for the same item that was already further: not a real restart. */
internal fun isSameItemZeroHandoffPosition(
    targetPositionMs: Long,
    selectedTrackId: String,
    currentSetId: String?,
    savedAlbumId: String?,
    currentPositionMs: Long,
): Boolean = targetPositionMs == 0L && currentPositionMs > 0L &&
    (selectedTrackId == currentSetId || selectedTrackId == savedAlbumId)

/**
 * Base title, artist and album extras win over metadata when not blank; the duration is truncated,
 * so 3_599_999 ms becomes 3599 s.
 */
internal fun buildLivesetFromMediaItem(item: MediaItem, durationMs: Long): LivesetItem {
    val metadata = item.mediaMetadata
    val extras = metadata.extras
    return LivesetItem(
        id = item.mediaId,
        title = extras?.getString(EXTRA_BASE_TITLE)?.takeIf { it.isNotBlank() } ?: metadata.title?.toString().orEmpty(),
        djName = extras?.getString(EXTRA_BASE_ARTIST)?.takeIf { it.isNotBlank() } ?: metadata.artist?.toString().orEmpty(),
        festivalName = extras?.getString(EXTRA_BASE_ALBUM)?.takeIf { it.isNotBlank() } ?: metadata.albumTitle?.toString().orEmpty(),
        year = metadata.recordingYear?.toString().orEmpty(),
        durationSeconds = durationMs / 1000L,
        coverUrl = metadata.artworkUri?.toString().orEmpty(),
        audioUrl = extras?.getString("audioUrl") ?: item.requestMetadata.mediaUri?.toString().orEmpty(),
    )
}

// ---- The two DisposableEffect bodies (controller connection, lifecycle) ----

@Suppress("UNCHECKED_CAST")
internal fun connectMediaController(
    viewModel: LivesetViewModel,
    context: Context,
    mediaControllerState: MutableState<*>,
    pendingSwitchQueueState: MutableState<*>,
    currentPositionMs: MutableLongState,
    totalDurationMs: MutableLongState,
    listenAccumulatorState: MutableState<*>,
    scope: androidx.compose.runtime.DisposableEffectScope,
): androidx.compose.runtime.DisposableEffectResult {
    // The casts are unchecked because of erasure: callers must pass holders of exactly these
    // types.
    val mediaController = mediaControllerState as MutableState<MediaController?>
    val pendingSwitchQueue = pendingSwitchQueueState as MutableState<List<LivesetItem>?>
    val listenAccumulator = listenAccumulatorState as MutableState<PlaybackListenAccumulator?>
    val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
    // The connection is asynchronous; the listener below runs on the main executor, so the state
    // writes happen on the main thread.
    val future = MediaController.Builder(context, token).buildAsync()
    var connected: Pair<MediaController, MainScreenPlayerListener>? = null
    future.addListener({
        // On failure the holder stays null and no listener is added.
        val controller = try { future.get() } catch (e: Exception) {
            android.util.Log.w("MainScreen", "MediaController connection failed: ${e.message}")
            return@addListener
        }
        // The listener is added and the pair stored before the controller is published, so dispose
        // can always find the listener to remove.
        val listener = MainScreenPlayerListener(controller, viewModel, context, pendingSwitchQueue, currentPositionMs, totalDurationMs, listenAccumulator)
        controller.addListener(listener)
        connected = controller to listener
        mediaController.value = controller
        // Replays the current item and play state, so the UI catches up when the service was
        // already playing before the connection.
        if (controller.currentMediaItem != null) {
            listener.onMediaItemTransition(controller.currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED)
            listener.onIsPlayingChanged(controller.isPlaying)
        }
    }, ContextCompat.getMainExecutor(context))
    return object : androidx.compose.runtime.DisposableEffectResult {
        // When the effect ends before the connection completes, connected is still null and only
        // the future is released.
        override fun dispose() {
            connected?.let { (controller, listener) ->
                MainScreenPlayerDisposable(controller, listener, viewModel, listenAccumulator).dispose()
            }
            mediaController.value = null
            MainScreenFutureDisposable(future).dispose()
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun observeMainScreenLifecycle(
    lifecycleOwner: LifecycleOwner,
    viewModel: LivesetViewModel,
    context: Context,
    mediaControllerState: MutableState<*>,
    currentPositionMs: MutableLongState,
    listenAccumulatorState: MutableState<*>,
    scope: androidx.compose.runtime.DisposableEffectScope,
): androidx.compose.runtime.DisposableEffectResult {
    val mediaController = mediaControllerState as MutableState<MediaController?>
    val listenAccumulator = listenAccumulatorState as MutableState<PlaybackListenAccumulator?>
    // Pause and stop both save; the flush runs after the position has been saved.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> viewModel.onAppActiveWifiCheck(context)
            Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                val controller = mediaController.value
                val item = controller?.currentMediaItem
                // Unconfirmed client items are not saved or flushed.
                if (controller != null && item != null && !isMediaItemUnconfirmed(item)) {
                    val positionMs = controller.currentPosition.coerceAtLeast(0L)
                    currentPositionMs.longValue = positionMs
                    viewModel.updatePlaybackPosition(context, positionMs, controller.isPlaying, item.mediaId)
                    flushListenAccumulator(viewModel, listenAccumulator, false, positionMs)
                    // Listening goes on in the background: a fresh accumulator keeps counting.
                    val set = viewModel.currentPlayingSet.value
                    if (controller.isPlaying && set != null) {
                        // The new accumulator is started as playing at the saved position.
                        listenAccumulator.value = createAccumulatorForSet(set).also { it.onIsPlayingChanged(true, positionMs) }
                    }
                }
            }
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return LifecycleObserverDisposable(lifecycleOwner, observer)
}
