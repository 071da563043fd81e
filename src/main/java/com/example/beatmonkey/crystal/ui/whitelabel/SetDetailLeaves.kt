/*
 * Small pieces of the set page: the hero sleeve with its vinyl sliding out, note cards, meta
 * pills, round action buttons, the empty-tracklist card, and the swipe rules of a track row.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import kotlin.math.abs

/**
 * Drag offset of a track row: a side without a callback stays shut (0), the other side is limited
 * to [maxDragPx].
 */
internal fun clampTrackSwipeOffset(offsetPx: Float, canSwipeLeft: Boolean, canSwipeRight: Boolean, maxDragPx: Float): Float {
    // Swiping left gives a negative offset. When canSwipeLeft is false the lower bound is 0, so a
    // leftward drag stays pinned at zero. Example: offset -150, maxDragPx 120, left allowed gives
    // -120.
    val min = if (canSwipeLeft) -maxDragPx else 0f
    val max = if (canSwipeRight) maxDragPx else 0f
    // With neither side allowed the range is 0..0, so every drag returns 0.
    return offsetPx.coerceIn(min, max)
}

/**
 * Released past the threshold: a left swipe shares the track, a right swipe searches Spotify
 * (mirrored when Spotify is not on the right). Short of the threshold nothing happens.
 */
internal fun resolveTrackSwipeOutcome(offsetPx: Float, thresholdPx: Float, spotifyOnRight: Boolean): TrackSwipeOutcome = when {
    // The offsetPx == 0f check matters only for a threshold of zero or less. Then abs(0) <
    // threshold is false, and a row at rest would still reach a swipe outcome. Example: offset 90,
    // threshold 80, spotifyOnRight true gives SPOTIFY_SEARCH. Offset -90 gives SHARE_TRACK.
    abs(offsetPx) < thresholdPx || offsetPx == 0f -> TrackSwipeOutcome.NONE
    (offsetPx > 0f) == spotifyOnRight -> TrackSwipeOutcome.SPOTIFY_SEARCH
    else -> TrackSwipeOutcome.SHARE_TRACK
}

/** The set's sleeve with its record sliding out to the right as [slideProgress] goes 0 → 1. */
@Composable
fun SetHeroSleeveVinyl(crateItem: CrateItem, albumId: String, slideProgress: Float, modifier: Modifier = Modifier) {
    // The box is 1.45 times as wide as it is tall. The square sleeve fills its full height and
    // covers about 69% of the width, which leaves room on the right for the disc to slide out.
    Box(modifier.aspectRatio(1.45f), contentAlignment = Alignment.CenterStart) {
        // The disc is a square at 92% of the box height. Its x offset grows linearly up to 80.dp.
        // Progress is clamped first, so a value of 1.3 still stops at 80.dp and a negative one
        // stays at 0.
        Box(
            Modifier.fillMaxHeight(0.92f).aspectRatio(1f)
                .offset(x = (80 * slideProgress.coerceIn(0f, 1f)).dp)
                .clip(CircleShape),
        ) { VinylPlateDisc(vinylAlbumId = albumId, modifier = Modifier.fillMaxWidth().aspectRatio(1f)) }
        // The sleeve is declared after the disc, so Box draws it on top and it hides the part of
        // the record still inside.
        Sleeve(crateItem, Modifier.fillMaxHeight().aspectRatio(1f))
    }
}

/**
 * The accent colours both the border and the action text. The message takes all the width the
 * button leaves.
 */
@Composable
fun SetNoteCard(accent: Color, message: String, actionLabel: String?, onAction: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(colors.card)
            .border(1.dp, accent, RoundedCornerShape(10.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, modifier = Modifier.weight(1f), color = colors.ink, style = WLType.small)
        // A null or blank label removes the button, so onAction can never fire in that case.
        if (!actionLabel.isNullOrBlank()) {
            TextButton(onClick = onAction) { Text(actionLabel, color = accent, style = WLType.bodyBold) }
        }
    }
}

/**
 * Offline wins over muted: an offline pill gets a green fill and onAccent text. Muted only dims
 * the text, and the border is drawn in every case.
 */
@Composable
fun SetMetaPill(label: String, offline: Boolean = false, muted: Boolean = false) {
    val colors = LocalWhiteLabelColors.current
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(12.dp))
            .background(if (offline) colors.green else Color.Transparent)
            .border(1.dp, colors.chipBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = when {
            offline -> colors.onAccent
            muted -> colors.ink3
            else -> colors.ink
        },
        style = WLType.kicker,
    )
}

/**
 * A circle at the shared minimum touch size. Active swaps the card background for ink. The content
 * may carry no text, so the description is set through semantics for screen readers.
 */
@Composable
fun SetRoundActionButton(active: Boolean, contentDescription: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    Box(
        Modifier.size(WL.touchMin).clip(CircleShape)
            .background(if (active) colors.ink else colors.card)
            .border(1.dp, colors.chipBorder, CircleShape)
            .clickable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
fun SetEmptyTracklistCard(onOpenAdd: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    // The first padding comes before clip and background, so it acts as an outer margin. The last
    // padding sits inside the card background.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding, vertical = 12.dp)
            .clip(RoundedCornerShape(14.dp)).background(colors.card).padding(16.dp),
    ) {
        Text(stringResource(R.string.wl_set_tl_empty_title), color = colors.ink, style = WLType.sectionHeader)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.wl_set_tl_empty_body), color = colors.ink2, style = WLType.small)
        // The add button is the card's only action and hands the tap to onOpenAdd.
        TextButton(onClick = onOpenAdd) { Text(stringResource(R.string.wl_set_tl_add_button), color = colors.pinkText, style = WLType.bodyBold) }
    }
}
