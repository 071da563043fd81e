/*
 * Draws the action area of one set detail list item: a wide primary button that plays, pauses or
 * resumes, three round buttons for bag, download and share, and, when resuming a set that is not
 * the current one, a hint with the minutes left. Each click handler is a remembered lambda keyed
 * on every value it captures, so it is rebuilt whenever any of them changes. A primary tap either
 * toggles playback or calls playOrSeekThisSet with a target position from
 * resolveSetPrimaryTapTargetMs. Bag and download taps go through withPlayableLiveset, which gets
 * the primary liveset, both fallbacks and the shared resolvedSongFallback cache, and its trailing
 * lambda runs the view model call on the target it receives. Share only sets the caller-owned
 * showShareSheet state.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import kotlin.math.ceil

/**
 * Declared as an extension on LazyItemScope so it can sit inside a lazy list item. The
 * MutableState parameters belong to the caller: markedAsPlayedLocally and resolvedSongFallback are
 * passed down to helpers, and showShareSheet is written here.
 */
@Composable
internal fun LazyItemScope.SetDetailScreenItemContent(
    colors: WhiteLabelColors,
    primaryAction: SetPrimaryAction,
    isCurrentSet: Boolean,
    effectiveDurationSec: Long,
    currentPositionMs: Long,
    markedAsPlayedLocally: MutableState<Boolean>,
    onTogglePlayPause: () -> Unit,
    onSeekCurrentToMs: (Long) -> Unit,
    isPlaying: Boolean,
    resolvedOfflineTrack: LivesetItem?,
    onPlayLiveset: (LivesetItem, Long) -> Unit,
    resolvedLiveset: LivesetItem,
    viewModel: LivesetViewModel,
    albumId: String,
    isInBag: Boolean,
    matchedFavoriteTrack: LivesetItem?,
    resolvedSongFallback: MutableState<LivesetItem?>,
    currentPlayingSet: LivesetItem?,
    context: Context,
    isOffline: Boolean,
    isDownloading: Boolean,
    downloadStatusMap: Map<String, DownloadStatus>,
    showShareSheet: MutableState<Boolean>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = WL.screenPadding, vertical = 10.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When RESUME has no resumePositionMs, the label is formatted with 0 ms, so it still
            // renders.
            val primaryLabel = when (primaryAction.kind) {
                SetPrimaryActionKind.PAUSE -> stringResource(R.string.wl_set_action_pause)
                SetPrimaryActionKind.RESUME ->
                    stringResource(
                        R.string.wl_set_action_resume,
                        formatDeckTime(primaryAction.resumePositionMs ?: 0L),
                    )
                SetPrimaryActionKind.PLAY -> stringResource(R.string.wl_set_action_play)
            }
            // The state holder markedAsPlayedLocally is a key, not its value. The lambda reads
            // markedAsPlayedLocally.value only when it is invoked, so a tap always sees the
            // current flag even though the lambda is not rebuilt when the flag flips.
            val onPrimaryClick = remember(
                primaryAction,
                onTogglePlayPause,
                isCurrentSet,
                currentPositionMs,
                effectiveDurationSec,
                markedAsPlayedLocally,
                onSeekCurrentToMs,
                isPlaying,
                resolvedOfflineTrack,
                onPlayLiveset,
                resolvedLiveset,
                viewModel,
                albumId,
            ) {
                {
                    // Only PAUSE maps straight to onTogglePlayPause. PLAY and RESUME both go
                    // through playOrSeekThisSet, and resolveSetPrimaryTapTargetMs decides the
                    // start position for each case.
                    when (primaryAction.kind) {
                        SetPrimaryActionKind.PAUSE -> onTogglePlayPause()
                        else -> {
                            playOrSeekThisSet(
                                isCurrentSet = isCurrentSet,
                                onSeekCurrentToMs = onSeekCurrentToMs,
                                isPlaying = isPlaying,
                                onTogglePlayPause = onTogglePlayPause,
                                resolvedOfflineTrack = resolvedOfflineTrack,
                                onPlayLiveset = onPlayLiveset,
                                resolvedLiveset = resolvedLiveset,
                                viewModel = viewModel,
                                albumId = albumId,
                                markedAsPlayedLocally = markedAsPlayedLocally,
                                startPositionMs = resolveSetPrimaryTapTargetMs(
                                    primaryAction,
                                    isCurrentSet,
                                    currentPositionMs,
                                    effectiveDurationSec,
                                    markedAsPlayedLocally.value,
                                ),
                            )
                        }
                    }
                }
            }
            // weight(1f) lets the primary button take all the row width the three round buttons
            // leave free.
            Button(
                onClick = onPrimaryClick,
                modifier = Modifier
                    .weight(1f)
                    .height(50.dp),
                shape = RoundedCornerShape(25.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.ink,
                    contentColor = colors.onInk,
                ),
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                // The icon follows the same kind as the label, so the pause glyph appears only for
                // PAUSE and both PLAY and RESUME show the play arrow.
                with(SetDetailPrimaryButtonContent(
                    primaryIcon = if (primaryAction.kind == SetPrimaryActionKind.PAUSE) {
                        Icons.Filled.Pause
                    } else {
                        Icons.Filled.PlayArrow
                    },
                    primaryLabel = primaryLabel,
                )) { Content() }
            }

            val bagCd = stringResource(R.string.wl_set_action_bag_cd)
            // Keyed on both fallbacks and the fallback cache, because withPlayableLiveset may pick
            // any of them as the target for toggleFavorite.
            val onBagClick = remember(
                resolvedLiveset,
                matchedFavoriteTrack,
                resolvedOfflineTrack,
                isCurrentSet,
                currentPlayingSet,
                viewModel,
                albumId,
                resolvedSongFallback,
                context,
            ) {
                {
                    withPlayableLiveset(
                        primary = resolvedLiveset,
                        fallback = matchedFavoriteTrack,
                        offlineFallback = resolvedOfflineTrack,
                        isCurrentSet = isCurrentSet,
                        currentPlayingSet = currentPlayingSet,
                        fallbackCache = resolvedSongFallback,
                        viewModel = viewModel,
                        albumId = albumId,
                        context = context,
                    ) { target -> viewModel.toggleFavorite(context, target) }
                }
            }
            // The filled look follows isInBag, which the caller supplies, so the button changes
            // only when the caller passes a new isInBag value after the toggle.
            SetRoundActionButton(
                active = isInBag,
                contentDescription = bagCd,
                onClick = onBagClick,
                content = { SetDetailFavoriteIconContent(isInBag = isInBag).Content() },
            )
            val downloadCd = stringResource(R.string.wl_set_action_download_cd)
            // isOffline and isDownloading are keys, so the toast-or-action choice is rebuilt
            // whenever either one changes.
            val onDownloadClick = remember(
                isOffline,
                context,
                isDownloading,
                downloadStatusMap,
                resolvedLiveset,
                viewModel,
                matchedFavoriteTrack,
                resolvedOfflineTrack,
                isCurrentSet,
                currentPlayingSet,
                albumId,
                resolvedSongFallback,
            ) {
                {
                    // The checks run in a fixed order. An offline set only shows the downloaded
                    // toast, even when its status map entry is ERROR, and a set that is
                    // downloading only shows the in-progress toast. Only after both checks does
                    // the status map decide between retry and start.
                    if (isOffline) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.wl_set_menu_downloaded),
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else if (isDownloading) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.wl_set_menu_downloading),
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        // The lookup uses resolvedLiveset.id even when withPlayableLiveset later
                        // acts on a fallback target. A missing entry gives null and falls through
                        // to startDownload.
                        val dlStatus = downloadStatusMap[resolvedLiveset.id]
                        if (dlStatus == DownloadStatus.ERROR) {
                            withPlayableLiveset(
                                primary = resolvedLiveset,
                                fallback = matchedFavoriteTrack,
                                offlineFallback = resolvedOfflineTrack,
                                isCurrentSet = isCurrentSet,
                                currentPlayingSet = currentPlayingSet,
                                fallbackCache = resolvedSongFallback,
                                viewModel = viewModel,
                                albumId = albumId,
                                context = context,
                            ) { target -> viewModel.retryDownload(context, target) }
                        } else {
                            withPlayableLiveset(
                                primary = resolvedLiveset,
                                fallback = matchedFavoriteTrack,
                                offlineFallback = resolvedOfflineTrack,
                                isCurrentSet = isCurrentSet,
                                currentPlayingSet = currentPlayingSet,
                                fallbackCache = resolvedSongFallback,
                                viewModel = viewModel,
                                albumId = albumId,
                                context = context,
                            ) { target -> viewModel.startDownload(context, target) }
                        }
                    }
                }
            }
            // Active is tied to isOffline alone. The in-progress state is shown only through
            // DownloadButtonContent's isDownloading argument.
            SetRoundActionButton(
                active = isOffline,
                contentDescription = downloadCd,
                onClick = onDownloadClick,
                content = {
                    SetDetailDownloadIconContent(
                        isDownloading = isDownloading,
                        colors = colors,
                        isOffline = isOffline,
                    ).Content()
                },
            )
            val shareCd = stringResource(R.string.wl_set_action_share_cd)
            // Keyed only on the state holder, so the lambda stays stable for as long as the caller
            // keeps the same MutableState.
            val onShareClick = remember(showShareSheet) { { showShareSheet.value = true } }
            // Share has no on or off state, so it is never drawn as active.
            SetRoundActionButton(
                active = false,
                contentDescription = shareCd,
                onClick = onShareClick,
                content = { SetDetailShareIconContent(colors = colors).Content() },
            )
        }
        // The hint needs all three conditions. For the current set the player already shows the
        // position, and a duration of zero would give no meaningful remaining time, so both cases
        // skip the hint.
        if (primaryAction.kind == SetPrimaryActionKind.RESUME &&
            !isCurrentSet &&
            effectiveDurationSec > 0L
        ) {
            // Remaining minutes of the set, rounded up and at least one.
            val totalMs = effectiveDurationSec * 1_000L
            // The value is clamped at zero in case the stored resume position is past the
            // duration. For example, with a 3600 s duration and a resume position of 3,700,000 ms,
            // the raw result of −100,000 ms becomes 0.
            val remainingMs = (totalMs - (primaryAction.resumePositionMs ?: 0L)).coerceAtLeast(0L)
            // For example, 10,000 ms remaining gives ceil(0.1667) = 1, and 150,000 ms gives
            // ceil(2.5) = 3. A clamped 0 ms gives ceil(0) = 0, which coerceAtLeast raises to 1, so
            // the hint never shows zero minutes.
            val remainingMin = ceil(remainingMs / 60_000.0).toInt().coerceAtLeast(1)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.wl_set_resume_hint, remainingMin),
                color = colors.ink2,
                style = WLType.small,
            )
        }
    }
}
