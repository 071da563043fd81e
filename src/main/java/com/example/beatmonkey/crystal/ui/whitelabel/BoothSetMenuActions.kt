/*
 * Builds the composable body of the booth's overflow menu sheet for the current set and connects
 * each menu entry to its effect. Entries either flip a shared dialog flag, such as share, artist
 * bio, tracklist report or replace tracklist, or act directly by opening YouTube, downloading,
 * marking as played or seeking to zero. Wrapping everything in key(currentSet.id) discards the
 * menu's composition state whenever a different set is shown. Plain parameters are read once when
 * the lambda is built, while the State holders passed on are read by whoever uses them.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.LivesetViewModel

/** Overflow menu sheet content for the current set; every action closes the menu first. */
internal fun boothSetMenuActions(
    currentSet: LivesetItem,
    onDismiss: () -> Unit,
    isSetOffline: Boolean,
    isSetDownloading: Boolean,
    youtubeLookupPending: Boolean,
    youtubePreviewTarget: BoothYoutubeTarget,
    ownedTracklist: TracklistResponse?,
    catNo: String,
    onOpenSetPage: (String) -> Unit,
    latestSetState: State<LivesetItem>,
    youtubeLookupAttemptState: MutableState<Int>,
    youtubePendingLaunchState: MutableState<BoothYoutubePendingLaunch?>,
    context: Context,
    latestPositionMsState: State<Long>,
    latestTotalDurationMsState: State<Long>,
    showArtistBioState: MutableState<Boolean>,
    showTracklistReportState: MutableState<Boolean>,
    viewModel: LivesetViewModel,
    replaceTracklistInputState: MutableState<String>,
    showReplaceTracklistDialogState: MutableState<Boolean>,
    onMarkAsPlayed: (Long) -> Boolean,
    totalDurationMs: Long,
    onSeekToMs: (Long) -> Unit,
    showOverflowMenuState: MutableState<Boolean>,
    showShareDialogState: MutableState<Boolean>,
    youtubeLookupState: MutableState<BoothYoutubeLookup?>,
): @Composable () -> Unit = {
    key(currentSet.id) {
        // These locals hold the values captured when the lambda was built. The YouTube action
        // instead receives State holders, so it can see the latest set and position rather than
        // these copies.
        val menuCurrentSet = currentSet
        val menuIsSetOffline = isSetOffline
        val menuIsSetDownloading = isSetDownloading
        val menuYoutubeLookupPending = youtubeLookupPending
        val menuYoutubePreviewTarget = youtubePreviewTarget
        val menuOwnedTracklist = ownedTracklist
        // hasTracklist is true only for a non-null tracklist whose total_tracks exceeds zero. A
        // null tracklist or a null count makes the comparison with true fail, so 0 or null gives
        // false and 12 gives true.
        BoothSetMenuSheet(
            catNo = catNo,
            djName = menuCurrentSet.djName,
            rawTitle = menuCurrentSet.title,
            youtubeSubtitle = boothYoutubeStatusText(menuYoutubePreviewTarget, menuYoutubeLookupPending),
            isOffline = menuIsSetOffline,
            isDownloading = menuIsSetDownloading,
            hasTracklist = menuOwnedTracklist?.total_tracks?.let { it > 0 } == true,
            onDismiss = { showOverflowMenuState.value = false },
            onOpenSetSleeve = {
                showOverflowMenuState.value = false
                onDismiss()
                onOpenSetPage(menuCurrentSet.id)
            },
            onShareSet = { showOverflowMenuState.value = false; showShareDialogState.value = true },
            onYouTube = {
                showOverflowMenuState.value = false
                openYoutubeForCurrentSet(
                    context,
                    latestSetState,
                    youtubeLookupState,
                    youtubeLookupAttemptState,
                    youtubePendingLaunchState,
                    latestPositionMsState,
                    latestTotalDurationMsState,
                    false,
                )
            },
            onArtistBio = { showOverflowMenuState.value = false; showArtistBioState.value = true },
            onReportTracklist = {
                showOverflowMenuState.value = false
                showTracklistReportState.value = true
            },
            onOffline = {
                showOverflowMenuState.value = false
                if (!menuIsSetOffline && !menuIsSetDownloading) {
                    // Downloading does nothing when the captured flags show the set is already
                    // offline or downloading. An audioUrl that is empty or whitespace-only shows a
                    // toast instead of starting.
                    if (menuCurrentSet.audioUrl.isBlank()) {
                        Toast.makeText(context, context.getString(R.string.wl_set_audio_unavailable), Toast.LENGTH_SHORT).show()
                    } else {
                        // The set passed here is the one captured at build time, not
                        // latestSetState.
                        viewModel.startDownload(context, menuCurrentSet)
                    }
                }
            },
            onReplaceTracklist = {
                showOverflowMenuState.value = false
                replaceTracklistInputState.value = ""
                showReplaceTracklistDialogState.value = true
            },
            onMarkAsPlayed = {
                showOverflowMenuState.value = false
                val saved = onMarkAsPlayed(totalDurationMs)
                if (saved) {
                    // The toast appears only when onMarkAsPlayed reports success. It is given
                    // totalDurationMs as captured, not latestTotalDurationMsState.
                    Toast.makeText(context, context.getString(R.string.wl_set_mark_played_toast), Toast.LENGTH_SHORT).show()
                }
            },
            onStartFromZero = {
                showOverflowMenuState.value = false
                onSeekToMs(0L)
            },
        )
    }
}
