/*
 * Builds the per-track action menu in a set's detail bottom sheet and routes each tap to shared
 * helpers. It keeps no state of its own: it reads and writes the MutableState holders the caller
 * passes in, so clearing activeTrackMenuRow or setting activeIdentifyRow is how it signals the
 * surrounding screen. Moment saving goes through buildSetTrackMomentSnapshot,
 * isTrackMomentRowFavorite and toggleTrackMomentInSetDetail. Both play rows go through
 * playOrSeekThisSet with a target in milliseconds. Which rows appear depends on whether the row is
 * an unidentified track and whether it has a valid timestamp.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMerge
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.isTrackMomentRowFavorite
import com.example.beatmonkey.crystal.ui.toTracklistTrack
import com.example.beatmonkey.crystal.ui.components.openYouTubeUrl
import com.example.beatmonkey.crystal.ui.components.searchTrackOnSpotify
import com.example.beatmonkey.crystal.ui.components.shareTrack
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WLType
import kotlinx.coroutines.CoroutineScope

/**
 * Bottom-sheet content for a single track row of a set. It starts with the saved-moment
 * toggle, then playback, share and lookup actions. Every action closes the track menu first.
 */
@Composable
internal fun ColumnScope.SetDetailScreenSheetContent(
    row: SetTrackRowModel,
    colors: WhiteLabelColors,
    effectiveMomentSetId: String,
    crateItem: CrateItem,
    activeTrackMenuRow: MutableState<SetTrackRowModel?>,
    resolvedLiveset: LivesetItem,
    matchedFavoriteTrack: LivesetItem?,
    resolvedOfflineTrack: LivesetItem?,
    resolvedSongFallback: MutableState<LivesetItem?>,
    isCurrentSet: Boolean,
    currentPlayingSet: LivesetItem?,
    viewModel: LivesetViewModel,
    context: Context,
    albumId: String,
    markedAsPlayedLocally: MutableState<Boolean>,
    onSeekCurrentToMs: (Long) -> Unit,
    isPlaying: Boolean,
    onTogglePlayPause: () -> Unit,
    onPlayLiveset: (LivesetItem, Long) -> Unit,
    verifiedYoutubeUrl: MutableState<String?>,
    scope: CoroutineScope,
    activeIdentifyRow: MutableState<SetTrackRowModel?>,
    favoriteMomentKeys: State<Set<String>>,
    favoriteMoments: State<List<TrackMomentSnapshot>>,
) {
        // An unidentified row shows the localized ID title. Otherwise artist and title are joined
        // with an en dash, so artist "Ame" and title "Rej" give "Ame – Rej". A blank artist leaves
        // just the title, with no dangling dash.
        val title =
            if (row.isId) stringResource(R.string.wl_set_tl_id_title)
            else if (row.artist.isNotBlank()) "${row.artist} \u2013 ${row.title}"
            else row.title

        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = WL.screenPadding)
                .padding(top = 0.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The kicker formats the track number and display time into one resource string, for
            // example track 7 with "12:34".
            Text(
                stringResource(R.string.wl_set_trk_kicker, row.trackNumber, row.displayTime),
                style = WLType.kicker,
                color = colors.ink3,
            )
            Spacer(Modifier.height(2.dp))
            Text(title, style = WLType.sectionHeader.copy(fontSize = 18.sp), color = colors.ink)
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = colors.chipBorder.copy(alpha = 0.2f))

            // The crate entry's own title and DJ take priority. Only when they are blank do the
            // resolved liveset's title and DJ name fill in, so the snapshot still gets a label
            // when the crate data is sparse.
            val momentCreationTitle = crateItem.rawTitle.ifBlank { resolvedLiveset.title }
            val momentCreationDj = crateItem.dj.ifBlank { resolvedLiveset.djName }
            val momentSnapshot = buildSetTrackMomentSnapshot(
                setId = effectiveMomentSetId,
                row = row,
                setTitle = momentCreationTitle,
                djName = momentCreationDj,
            )
            // Reading favoriteMomentKeys.value and favoriteMoments.value during composition
            // subscribes this content to both states, so the heart icon and labels update when
            // moments change elsewhere. The full moment list is passed as
            // momentsWithoutVerifiedTitle, alongside the key set.
            val momentAlreadySaved = isTrackMomentRowFavorite(
                effectiveMomentSetId,
                momentSnapshot,
                favoriteMomentKeys.value,
                favoriteMoments.value,
            )
            // One row covers both directions. The icon, label and subtitle all switch on
            // momentAlreadySaved, while the click always calls the same toggle helper.
            SetSheetActionRow(
                if (momentAlreadySaved) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                stringResource(
                    if (momentAlreadySaved) R.string.wl_set_trk_remove_moment
                    else R.string.wl_set_trk_save_moment,
                ),
                if (momentAlreadySaved) {
                    stringResource(R.string.wl_set_trk_remove_moment_sub)
                } else if (momentSnapshot.startSeconds != null) {
                    // A time is offered only when the snapshot has startSeconds. A null start
                    // falls through to the no-cue subtitle below.
                    stringResource(R.string.wl_set_trk_save_moment_sub, momentSnapshot.displayTime)
                } else {
                    stringResource(R.string.wl_set_trk_save_moment_no_cue_sub)
                },
            ) {
                activeTrackMenuRow.value = null
                // The toggle is given the row and every resolved source for the set, not
                // momentSnapshot. So the saved state shown here and the state the toggle changes
                // are worked out separately.
                toggleTrackMomentInSetDetail(
                    effectiveMomentSetId = effectiveMomentSetId,
                    resolvedLiveset = resolvedLiveset,
                    matchedFavoriteTrack = matchedFavoriteTrack,
                    resolvedOfflineTrack = resolvedOfflineTrack,
                    isCurrentSet = isCurrentSet,
                    currentPlayingSet = currentPlayingSet,
                    crateItem = crateItem,
                    viewModel = viewModel,
                    albumId = albumId,
                    resolvedSongFallbackState = resolvedSongFallback,
                    context = context,
                    row = row,
                )
            }

            // Only rows with a valid timestamp get a play action, because the target position is
            // derived from timestampSec.
            if (row.hasValidTimestamp) {
                SetSheetActionRow(
                    Icons.Filled.PlayArrow,
                    stringResource(R.string.wl_set_trk_play_from, row.displayTime),
                    null,
                ) {
                    activeTrackMenuRow.value = null
                    // Seconds become milliseconds through a Long literal, so the product is a
                    // Long; for example, 754 gives 754000. The helper receives the current-set and
                    // playing flags together with both the seek and the play callbacks.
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
                        startPositionMs = row.timestampSec * 1000L,
                    )
                }
            }

            // The transition row needs both a valid timestamp and a positive mixBeforeSec. A zero
            // or negative value hides it.
            if (row.hasValidTimestamp && row.mixBeforeSec > 0) {
                // The start point comes from computeTrackTransitionStartMs using the timestamp and
                // the mix-in length. It is already in milliseconds and is passed unchanged as the
                // play target.
                val transitionStartMs = computeTrackTransitionStartMs(
                    timestampSec = row.timestampSec,
                    mixBeforeSec = row.mixBeforeSec,
                )
                // The subtitle receives mixBeforeSec plus 10, so a value of 30 is shown as 40.
                SetSheetActionRow(
                    Icons.AutoMirrored.Filled.CallMerge,
                    stringResource(R.string.wl_set_trk_hear_transition),
                    stringResource(R.string.wl_set_trk_hear_transition_sub, row.mixBeforeSec + 10),
                ) {
                    activeTrackMenuRow.value = null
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
                        startPositionMs = transitionStartMs,
                    )
                }
            }

            // Sharing is offered on every row, identified or not.
            SetSheetActionRow(
                Icons.Filled.Share,
                stringResource(R.string.wl_set_trk_share),
                stringResource(R.string.wl_set_trk_share_sub, row.displayTime),
            ) {
                activeTrackMenuRow.value = null
                // The raw track is converted with the crate's DJ. The set title comes straight
                // from crateItem.rawTitle, without the liveset fallback used for moments.
                // releaseId falls back to albumId when the liveset id is blank.
                val track = row.rawTrack.toTracklistTrack(crateItem.dj)
                // verifiedYoutubeUrl is read at click time, so a URL verified after the sheet
                // opened is still passed; the coroutine scope is handed over as well.
                shareTrack(
                    context = context,
                    track = track,
                    setName = crateItem.rawTitle,
                    setId = resolvedLiveset.id.ifBlank { albumId },
                    youtubeUrl = verifiedYoutubeUrl.value,
                    coroutineScope = scope,
                )
            }

            // Unidentified rows can only be identified. Named rows get the Spotify and YouTube
            // lookups instead.
            if (row.isId) {
                SetSheetActionRow(
                    Icons.Filled.Mic,
                    stringResource(R.string.wl_set_trk_identify),
                    null,
                ) {
                    activeTrackMenuRow.value = null
                    // Nothing starts here. The row is stored in activeIdentifyRow, which the
                    // caller owns and reacts to.
                    activeIdentifyRow.value = row
                }
            } else {
                SetSheetActionRow(
                    Icons.Filled.Search,
                    stringResource(R.string.wl_set_trk_spotify),
                    null,
                ) {
                    activeTrackMenuRow.value = null
                    // The Spotify search uses the same conversion with the crate's DJ as sharing
                    // does.
                    searchTrackOnSpotify(context, row.rawTrack.toTracklistTrack(crateItem.dj))
                }
                SetSheetActionRow(
                    Icons.Filled.PlayArrow,
                    stringResource(R.string.wl_set_trk_youtube),
                    null,
                ) {
                    activeTrackMenuRow.value = null
                    // The YouTube lookup gets a null URL and the row's plain artist and title. It
                    // therefore works from text rather than from verifiedYoutubeUrl.
                    openYouTubeUrl(context, null, row.artist, row.title)
                }
            }
        }
}
