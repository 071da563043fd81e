/*
 * Track rows of the set page and of the booth tracklist, the mix connector between them, the
 * set page tab row, cue cards and sheet action rows, and the small actions the booth list runs.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import kotlin.math.roundToInt

/** "mix" marker between two rows: how many seconds the next track is blended in. */
@Composable
fun MixConnector(mixBeforeSec: Int = 0, isCurrent: Boolean = false, mixSec: Int = mixBeforeSec) {
    // Text colour marks the current mix in pink and leaves the others dim.
    val colors = LocalWhiteLabelColors.current
    // Only mixSec is shown. mixBeforeSec matters only as mixSec's default, so a caller giving just
    // mixBeforeSec = 8 sees 8 seconds.
    Text(
        stringResource(R.string.wl_set_tl_mix_label, mixSec),
        modifier = Modifier.padding(start = WL.screenPadding + 24.dp, top = 2.dp, bottom = 2.dp),
        color = if (isCurrent) colors.pinkText else colors.ink3,
        style = WLType.catNo,
    )
}

/**
 * Shared body of both TrackRow overloads. The set page passes a transparent background and its
 * artist/album and store callbacks as the swipe handlers. The booth passes its own background and
 * its add-tracklist and DJ callbacks. A swipe handler may be null.
 */
@Composable
private fun TrackRowBody(
    row: SetTrackRowModel,
    isFollowed: Boolean,
    onClick: () -> Unit,
    onIdentify: () -> Unit,
    onFollow: () -> Unit,
    onMenu: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    background: Color,
    onSwipeLeft: (() -> Unit)?,
    onSwipeRight: (() -> Unit)?,
) {
    val colors = LocalWhiteLabelColors.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Horizontal offset of the row while it is dragged. The offset modifier reads it on every
    // frame.
    val offsetX = remember { Animatable(0f) }
    // Kept across gestures and handed to trackRowSwipeGesture with each one, so it survives from
    // one swipe to the next.
    val lastSwipeEndedAtMs = remember { mutableLongStateOf(0L) }
    // pointerInput(Unit) never restarts, so the gesture would otherwise keep the first lambdas it
    // saw. These holders always give it the latest callbacks.
    val currentOnSwipeLeft = rememberUpdatedState(onSwipeLeft)
    val currentOnSwipeRight = rememberUpdatedState(onSwipeRight)
    // Swipe left shares the track, swipe right searches it on Spotify (as the legacy track rows do).
    Row(
        Modifier.fillMaxWidth()
            .pointerInput(Unit) {
                // One call per gesture. The dp arguments are converted to pixels at the current
                // density, so the distances stay the same on screens of any density.
                awaitEachGesture {
                    trackRowSwipeGesture(
                        viewConfiguration.touchSlop, 100.dp.toPx(), scope, 45.dp.toPx(), haptic, true,
                        currentOnSwipeLeft, currentOnSwipeRight, offsetX, lastSwipeEndedAtMs,
                    )
                }
            }
            .offset { IntOffset(offsetX.value.roundToInt(), 0) }
            .background(background).clickable(onClick = onClick)
            .padding(horizontal = WL.screenPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The timecode turns pink on the row that is currently playing.
        Text(row.displayTime, color = if (row.isCurrent) colors.pink else colors.ink2, style = WLType.timecode)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Unidentified (ID) rows show a placeholder title in place of a track name. The
            // subtitle, whose text follows the follow state, is its own click target that runs
            // onIdentify.
            if (row.isId) {
                Text(stringResource(R.string.wl_set_tl_id_title), color = colors.ink, style = WLType.bodyBold)
                Text(
                    stringResource(if (isFollowed) R.string.wl_set_tl_id_subtitle_following else R.string.wl_set_tl_id_subtitle),
                    modifier = Modifier.clickable(onClickLabel = stringResource(R.string.wl_set_tl_id_what_is_this), onClick = onIdentify),
                    color = colors.pinkText, style = WLType.small,
                )
            } else {
                // Title and artist are cut to one line each with an ellipsis, so a long name can't
                // make the row taller.
                Text(row.title, color = colors.ink, style = WLType.bodyBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(row.artist, color = colors.ink2, style = WLType.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The follow chip appears only on ID rows. It has its own clickable, so tapping it doesn't
        // run the row's onClick.
        if (row.isId) {
            Text(
                stringResource(if (isFollowed) R.string.wl_set_tl_id_following else R.string.wl_set_tl_id_follow),
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onFollow).padding(6.dp),
                color = colors.ink2, style = WLType.kicker,
            )
        }
        // TrackFavoriteIcon returns a composable lambda, which the trailing () calls right away
        // inside the button.
        IconButton(onClick = onToggleFavorite) { TrackFavoriteIcon(isFavorite, row, colors)() }
        IconButton(onClick = onMenu) { Icon(Icons.Filled.MoreVert, stringResource(R.string.wl_set_tl_more_cd), tint = colors.ink3) }
    }
}

/** A track row of the set page. */
@Composable
internal fun TrackRow(
    row: SetTrackRowModel,
    isFollowed: Boolean,
    onPlayTrack: () -> Unit,
    onIdentifyTrack: () -> Unit,
    onToggleFollowTrack: () -> Unit,
    onOpenTrackMenu: () -> Unit,
    isTrackMomentFavorite: Boolean,
    onResolveTrackForMoment: () -> Unit,
    onOpenArtistAlbumForTrack: () -> Unit,
    onOpenTrackInStore: (() -> Unit)?,
    matchStoreArtworkClipToPlaylist: Boolean,
) = TrackRowBody(
    row, isFollowed, onPlayTrack, onIdentifyTrack, onToggleFollowTrack, onOpenTrackMenu,
    isTrackMomentFavorite, onResolveTrackForMoment, Color.Transparent, onOpenArtistAlbumForTrack, onOpenTrackInStore,
)

/** A track row of the booth tracklist sheet. */
@Composable
internal fun TrackRow(
    row: SetTrackRowModel,
    isFollowed: Boolean,
    onCartClick: () -> Unit,
    onToggleFavoriteId: () -> Unit,
    onFollowId: () -> Unit,
    onOpenTrackMenu: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onAddTracklist: () -> Unit,
    onOpenDj: (() -> Unit)?,
    showActions: Boolean,
    onCloseMenu: () -> Unit,
    background: Color,
) = TrackRowBody(
    row, isFollowed, onCartClick, onToggleFavoriteId, onFollowId, onOpenTrackMenu, isFavorite, onToggleFavorite, background,
    onAddTracklist, onOpenDj,
)

/**
 * Three chips; the one matching the active tab is marked selected.
 */
@Composable
internal fun SetDetailTabRow(active: SetDetailTab, tracksCount: Int, cuesCount: Int, onTabSelected: (SetDetailTab) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The tracklist label shows a count only when there is at least one track. The cues label
        // below always shows its count, even when it is 0.
        CatalogueChip(label = if (tracksCount > 0) stringResource(R.string.wl_set_tab_tracklist_count, tracksCount) else stringResource(R.string.wl_set_tab_tracklist), isSelected = active == SetDetailTab.TRACKLIST, onClick = { onTabSelected(SetDetailTab.TRACKLIST) })
        CatalogueChip(label = "CUES · $cuesCount", isSelected = active == SetDetailTab.CUES, onClick = { onTabSelected(SetDetailTab.CUES) })
        CatalogueChip(label = stringResource(R.string.wl_set_tab_more), isSelected = active == SetDetailTab.MORE, onClick = { onTabSelected(SetDetailTab.MORE) })
    }
}

@Composable
internal fun SetCueCard(
    item: SetCueCardModel,
    albumId: String,
    selectedAlbumCatalog: String,
    effectiveTimelineDurationSec: Long,
    trackSpans: List<SetTrackSpan>,
    actions: () -> Unit,
) {
    val colors = LocalWhiteLabelColors.current
    // The whole card is one click target that runs actions.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = actions).padding(horizontal = WL.screenPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The letter badge takes its fill and text colour from the same colour index, so they
        // change together.
        Text(
            item.letter.toString(),
            modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(resolveCueColor(item.colorIndex)).padding(horizontal = 8.dp, vertical = 4.dp),
            color = resolveCueBadgeTextColor(item.colorIndex), style = WLType.bodyBold,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Title order: the label first, then the track names, then the context title if the
            // track names are blank.
            Text(item.label ?: item.trackNames.ifBlank { item.contextTitle }, color = colors.ink, style = WLType.bodyBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(item.trackNames, color = colors.ink2, style = WLType.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The moment is shown as minutes:seconds with two-digit seconds and no hours part. For
        // example, 125 becomes 2:05 and 3725 becomes 62:05.
        Text("$selectedAlbumCatalog · ${item.momentSec.toLong() / 60}:${"%02d".format(item.momentSec.toLong() % 60)}", color = colors.ink3, style = WLType.catNo)
    }
}

/**
 * The icon has a null content description, so only the title and subtitle are read out. A null or
 * blank subtitle is left out.
 */
@Composable
internal fun SetSheetActionRow(icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = WL.screenPadding, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = colors.ink, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = colors.ink, style = WLType.bodyBold)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = colors.ink2, style = WLType.small)
        }
    }
}

// Booth tracklist row actions.
internal fun seekToTrack(row: SetTrackRowModel, onSeekToMs: (Long) -> Unit, context: Context) {
    // Seconds are converted to milliseconds, so 95 becomes 95000. A row without a valid timestamp
    // shows a toast and doesn't seek.
    if (row.hasValidTimestamp) onSeekToMs(row.timestampSec * 1000L)
    else Toast.makeText(context, context.getString(R.string.wl_set_trk_no_timestamp), Toast.LENGTH_SHORT).show()
}

/**
 * Forwards the row unchanged to the caller's identify handler.
 */
internal fun identifyRowForCrate(row: SetTrackRowModel, onIdentifyRow: (SetTrackRowModel) -> Unit) = onIdentifyRow(row)

internal fun openTrackMenuForRow(row: SetTrackRowModel, activeTrackMenuRow: MutableState<SetTrackRowModel?>) {
    // Only stores the row. Whatever observes this state decides when the menu appears.
    activeTrackMenuRow.value = row
}

/**
 * Forwards the row unchanged to the caller's favourite-moment toggle.
 */
internal fun toggleFavoriteTrackMomentForRow(row: SetTrackRowModel, onToggleFavoriteMoment: (SetTrackRowModel) -> Unit) = onToggleFavoriteMoment(row)

/**
 * The search uses the row's artist. A blank artist falls back to the DJ name, or to an empty
 * string when there is no DJ name.
 */
internal fun openDjForRow(row: SetTrackRowModel, djName: String?, context: Context) =
    launchSpotifyTrackSearch(context, row.artist.ifBlank { djName.orEmpty() }, "")

/** Heart tint of a track row: pink when saved, ink on the playing row, dimmed otherwise. */
internal fun resolveTrackRowFavoriteIconTint(isFavoriteMoment: Boolean, isCurrent: Boolean, colors: com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors): Color = when {
    // Checked in this order, so a saved moment stays pink even on the playing row.
    isFavoriteMoment -> colors.pink
    isCurrent -> colors.ink
    else -> colors.ink3
}
