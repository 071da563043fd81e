/*
 * Builds the main screen's bottom dock as one full-width column with a divider, the mini player
 * deck and the tab bar. All inputs come in through the constructor, mostly as Compose state
 * holders, so reading their values inside Content makes the dock recompose when they change. Deck
 * actions are passed on to mainScreenSkip15Back and mainScreenTogglePlayPause together with the
 * shared mutable states, which lets those functions update the position, controller, listen
 * accumulator and pending queue. Tab choices go to the nav controller and then make the navigation
 * visible.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController

import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.whitelabel.MiniDeck
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelNavController
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelTab
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelTabBar
import com.example.beatmonkey.crystal.ui.whitelabel.rememberVinylAlbumId

/**
 * Dock-Inhalt im MainScreen: Trennlinie, MiniDeck und Tab-Leiste.
 */
internal class MainScreenDockContent(
    private val dockBackdropColor: Color,
    private val dockDividerColor: Color,
    private val activeDisplaySet: LivesetItem,
    private val viewModel: LivesetViewModel,
    private val ownedTracklist: TracklistResponse?,
    private val effectiveTotalMs: Long,
    private val context: Context,
    private val savedPlaybackState: State<SavedPlaybackState>,
    private val currentPlayingSet: State<LivesetItem?>,
    private val castDeviceName: String,
    private val sonosRoomName: String,
    private val navController: WhiteLabelNavController,
    private val isPlaying: State<Boolean>,
    private val currentPositionMs: androidx.compose.runtime.MutableLongState,
    private val mediaController: MutableState<MediaController?>,
    private val listenAccumulator: MutableState<PlaybackListenAccumulator?>,
    private val pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    private val totalDurationMs: androidx.compose.runtime.MutableLongState,
    private val showFullPlayer: MutableState<Boolean>,
    private val isCasting: State<Boolean>,
    private val isSonosActive: State<Boolean>,
    // Wird bei Tab-Auswahl wieder auf sichtbar gesetzt
    private val isNavVisible: MutableState<Boolean>
) {
    /**
     * Must run in a composable context; it reads isPlaying, currentPositionMs, isCasting and
     * isSonosActive while composing and hands plain values to MiniDeck, so each change to one of
     * those states redraws the deck.
     */
    @androidx.compose.runtime.Composable
    fun Content() {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(dockBackdropColor),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The one-dp divider in dockDividerColor sits on dockBackdropColor and marks the
                // dock's upper edge.
                HorizontalDivider(color = dockDividerColor, thickness = 1.dp)
                Spacer(Modifier.height(6.dp))
                // The album id is looked up from the active set's id through the view model and is
                // passed below as the deck's albumCoverUrl.
                val albumId = rememberVinylAlbumId(activeDisplaySet.id, viewModel)
                // The deck shows activeDisplaySet and ownedTracklist, while the play/pause handler
                // receives currentPlayingSet separately; totalMs comes from effectiveTotalMs, and
                // the totalDurationMs state goes only to the toggle handler.
                MiniDeck(
                    currentSet = activeDisplaySet,
                    response = ownedTracklist,
                    isPlaying = isPlaying.value,
                    positionMs = currentPositionMs.longValue,
                    durationMs = effectiveTotalMs,
                    onSkip15Back = { mainScreenSkip15Back(viewModel, context, mediaController, currentPositionMs) },
                    onPlayPauseClick = {
                        togglePlayPause(
                            viewModel = viewModel,
                            context = context,
                            mediaController = mediaController,
                            savedPlaybackState = savedPlaybackState,
                            currentPositionMs = currentPositionMs,
                            currentPlayingSet = currentPlayingSet,
                            listenAccumulator = listenAccumulator,
                            pendingSwitchQueue = pendingSwitchQueue,
                            totalDurationMs = totalDurationMs,
                        )
                    },
                    onExpandPlayer = { showFullPlayer.value = true },
                    isCasting = isCasting.value,
                    castDeviceName = castDeviceName,
                    isSonosActive = isSonosActive.value,
                    sonosRoomName = sonosRoomName,
                    vinylAlbumId = albumId
                )
                // This matches the 6 dp spacer above the deck, so the deck keeps equal gaps to the
                // divider and the tab bar.
                Spacer(Modifier.height(6.dp))
                // The highlighted tab is read from navController on every composition; on
                // selection the controller is updated first and the navigation is made visible
                // afterwards.
                WhiteLabelTabBar(
                    selectedTab = navController.selectedTab,
                    onTabSelected = { tab: WhiteLabelTab ->
                        navController.selectTab(tab)
                        isNavVisible.value = true
                    }
                )
            }
    }
}
