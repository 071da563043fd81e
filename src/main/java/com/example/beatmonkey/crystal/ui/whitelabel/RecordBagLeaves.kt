/*
 * Rows and cards of the record bag: hot-cue cards, favourite track moments, favourite sets,
 * offline sets and the offline storage summary, with the click actions their item contents build.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import java.util.Locale

/** Bytes as B, KB, MB or GB with one decimal above bytes (1024 steps). */
fun formatStorageBytes(bytes: Long): String {
    // Negative input is clamped to 0 before formatting. The value is converted to a double so the
    // divisions below keep their fraction.
    val b = bytes.coerceAtLeast(0L).toDouble()
    return when {
        // Below 1024 the whole byte count is shown with no decimals, for example 512 gives "512
        // B".
        b < 1024 -> "${bytes.coerceAtLeast(0L)} B"
        // Locale.ROOT keeps a dot as the decimal separator on every device locale. For example,
        // 1536 bytes gives "1.5 KB".
        b < 1024.0 * 1024 -> String.format(Locale.ROOT, "%.1f KB", b / 1024)
        // For example, 5,242,880 bytes is exactly 5 × 1024 × 1024 and gives "5.0 MB". Everything
        // at or above 1024³ falls into the GB branch, with no larger unit.
        b < 1024.0 * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", b / (1024 * 1024))
        else -> String.format(Locale.ROOT, "%.1f GB", b / (1024.0 * 1024 * 1024))
    }
}

/** A moment waits in the outbox while its key is among the view model's pending outbox keys. */
fun isTrackMomentPendingOutbox(moment: TrackMomentSnapshot, pendingMomentOutboxKeys: Set<String>): Boolean =
    !moment.momentKey.isNullOrBlank() && moment.momentKey in pendingMomentOutboxKeys

/**
 * Click action for a hot-cue card's play button: it shows a toast naming the cue letter, then
 * plays the card's set from the cue position.
 */
internal class RecordBagCueCardPlayAction(
    private val cueCard: RecordBagCueCardModel,
    private val onPlayFromPosition: (String, Long) -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(context, context.getString(R.string.wl_bag_cue_toast, cueCard.letter.toString()), Toast.LENGTH_SHORT).show()
        // Seconds become milliseconds, with negatives clamped to 0 and the fraction truncated. For
        // example, 83.2504 s becomes 83250 ms.
        onPlayFromPosition(cueCard.set.id, (cueCard.cueStartSec.coerceAtLeast(0.0) * 1000).toLong())
    }
}

/**
 * Click action that opens the cue card's set by its id.
 */
internal class RecordBagCueCardOpenAction(
    private val onOpenSet: (String) -> Unit,
    private val cueCard: RecordBagCueCardModel,
) : () -> Unit {
    override fun invoke() = onOpenSet(cueCard.set.id)
}

/**
 * Receives the set id already worked out by the caller and opens that set.
 */
internal class RecordBagTrackMomentOpenAction(
    private val targetSetId: String,
    private val onOpenSet: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenSet(targetSetId)
}

/**
 * Passes the stored moment unchanged to the play callback.
 */
internal class RecordBagTrackMomentPlayAction(
    private val playMomentAction: (TrackMomentSnapshot) -> Unit,
    private val moment: TrackMomentSnapshot,
) : () -> Unit {
    override fun invoke() = playMomentAction(moment)
}

/**
 * Shared row for all record bag lists. A tap on the row calls onClick; IconButtons inside the row
 * handle their own taps, so pressing one of them does not also fire the row click.
 */
@Composable
private fun BagRow(onClick: () -> Unit, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = WL.screenPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * Tapping the row opens the set, and the play button plays the cue. Both actions are supplied by
 * the caller.
 */
@Composable
internal fun RecordBagCueCard(card: RecordBagCueCardModel, onPlayTrack: () -> Unit, onOpenSet: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    BagRow(onClick = onOpenSet) {
        // colorIndex is clamped to at least 0 and wrapped by the palette size, so any index picks
        // a palette colour. For example, with four colours, index 6 maps to entry 2, which is the
        // one entry drawn with ink text instead of onAccent.
        Text(
            card.letter.toString(),
            modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(WL.cue[card.colorIndex.coerceAtLeast(0) % WL.cue.size]).padding(horizontal = 8.dp, vertical = 4.dp),
            color = if (card.colorIndex.coerceAtLeast(0) % WL.cue.size == 2) colors.ink else colors.onAccent,
            style = WLType.bodyBold,
        )
        Column(Modifier.weight(1f)) {
            Text(card.label, color = colors.ink, style = WLType.bodyBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(card.contextLine, color = colors.ink2, style = WLType.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(card.catNo, color = colors.ink3, style = WLType.catNo)
        }
        IconButton(onClick = onPlayTrack) { Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = colors.ink) }
    }
}

@Composable
fun RecordBagTrackMomentRow(
    moment: TrackMomentSnapshot,
    pendingOutbox: Boolean,
    onOpenSet: () -> Unit,
    onPlayMoment: () -> Unit,
    onRemoveMoment: () -> Unit,
) {
    val colors = LocalWhiteLabelColors.current
    BagRow(onClick = onOpenSet) {
        // A moment with no startSeconds shows the no-cue text in place of a timecode.
        Text(if (moment.startSeconds == null) stringResource(R.string.wl_bag_tracks_no_cue) else moment.displayTime, color = colors.ink2, style = WLType.timecode)
        Column(Modifier.weight(1f)) {
            // Artist and title are joined with an en dash after blanks are dropped, so a blank
            // artist with title "X" gives "X". When both are blank, rawTitle is used, or an empty
            // string if rawTitle is null.
            Text(
                listOf(moment.artist, moment.title).filter { it.isNotBlank() }.joinToString(" – ").ifBlank { moment.rawTitle.orEmpty() },
                color = colors.ink, style = WLType.bodyBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // listOfNotNull drops null DJ or set names but keeps empty strings. An empty name can
            // therefore still produce a stray " · " separator.
            Text(listOfNotNull(moment.djName, moment.setTitle).joinToString(" · "), color = colors.ink2, style = WLType.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The pending badge appears only while the caller reports that the moment is waiting
            // in the outbox.
            if (pendingOutbox) CatalogueMiniBadge(stringResource(R.string.wl_bag_tracks_pending_badge), colors.yellow, colors.ink)
        }
        // The content description changes with startSeconds: a moment without a cue is described
        // as playing the set, and one with a cue as playing the moment.
        IconButton(onClick = onPlayMoment) { Icon(Icons.Filled.PlayArrow, stringResource(if (moment.startSeconds == null) R.string.wl_bag_tracks_play_set_cd else R.string.wl_bag_tracks_play_cd), tint = colors.ink) }
        IconButton(onClick = onRemoveMoment) { Icon(Icons.Filled.Delete, stringResource(R.string.wl_bag_tracks_remove_cd), tint = colors.ink2) }
    }
}

/**
 * Row for a favourite set. The play icon turns pink when this is the current set, and the heart
 * toggles the favourite state.
 */
@Composable
fun RecordBagSetRow(
    set: LivesetItem,
    isCurrent: Boolean,
    isPlaying: Boolean,
    isFavorite: Boolean,
    downloadStatus: DownloadStatus,
    onOpenSet: () -> Unit,
    onTogglePlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onRetryOfflineDownload: () -> Unit,
) {
    val colors = LocalWhiteLabelColors.current
    BagRow(onClick = onOpenSet) {
        IconButton(onClick = onTogglePlay) {
            Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = if (isCurrent) colors.pink else colors.ink)
        }
        Column(Modifier.weight(1f)) {
            Text(set.djName, color = colors.ink, style = WLType.bodyBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank festival name falls back to the set title.
            Text(set.festivalName.ifBlank { set.title }, color = colors.ink2, style = WLType.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Playing outranks every download state, so a downloaded set that is playing shows PLAYING
        // rather than OFFLINE. NOT_DOWNLOADED and other states get no badge.
        val badge = when {
            isPlaying -> RecordBagStatusBadge.PLAYING
            downloadStatus == DownloadStatus.DOWNLOADED -> RecordBagStatusBadge.OFFLINE
            downloadStatus == DownloadStatus.DOWNLOADING -> RecordBagStatusBadge.SAVING
            downloadStatus == DownloadStatus.ERROR -> RecordBagStatusBadge.RETRY
            else -> null
        }
        if (badge != null) CatalogueMiniBadge(badge.label, colors.ink, colors.onInk)
        // The retry button appears only for ERROR. While the set is playing, this button is still
        // shown even though the badge reads PLAYING.
        if (downloadStatus == DownloadStatus.ERROR) {
            IconButton(onClick = onRetryOfflineDownload) { Icon(Icons.Filled.Refresh, stringResource(R.string.wl_bag_retry_download_cd), tint = colors.ink2) }
        }
        IconButton(onClick = onToggleFavorite) {
            Icon(if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null, tint = if (isFavorite) colors.pink else colors.ink2)
        }
    }
}

/**
 * Row for a downloaded set. size arrives already formatted, and the delete button hands deletion
 * back to the caller.
 */
@Composable
fun OfflineSetRow(
    set: LivesetItem,
    size: String,
    isCurrent: Boolean,
    isPlayingNow: Boolean,
    onOpen: () -> Unit,
    onPrimary: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = LocalWhiteLabelColors.current
    BagRow(onClick = onOpen) {
        IconButton(onClick = onPrimary) {
            Icon(if (isPlayingNow) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = if (isCurrent) colors.pink else colors.ink)
        }
        Column(Modifier.weight(1f)) {
            Text(set.djName, color = colors.ink, style = WLType.bodyBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(set.festivalName.ifBlank { set.title }, color = colors.ink2, style = WLType.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(size, color = colors.ink2, style = WLType.timecode)
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, stringResource(R.string.wl_bag_delete_offline_cd), tint = colors.ink2) }
    }
}

@Composable
fun OfflineStorageCard(count: Int, totalBytes: Long, freeBytes: Long) {
    val colors = LocalWhiteLabelColors.current
    // The first padding sits outside the clip and acts as a margin. The second sits inside the
    // card background.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding, vertical = 8.dp)
            .clip(RoundedCornerShape(14.dp)).background(colors.card).padding(16.dp),
    ) {
        Text(stringResource(R.string.wl_bag_offline_storage_title), color = colors.ink, style = WLType.sectionHeader)
        // Both byte figures go through formatStorageBytes, so the meta line shows, for example,
        // "1.5 KB" rather than 1536.
        Text(
            stringResource(R.string.wl_bag_offline_storage_meta, count, formatStorageBytes(totalBytes), formatStorageBytes(freeBytes)),
            color = colors.ink2, style = WLType.small,
        )
    }
}
