/*
 * Shows a modal bottom sheet of actions for one set: a header with the catalogue number, the DJ
 * name and the raw title, then two groups of tappable rows split by a divider. Every row is drawn
 * by WlSheetActionRow, and a tap only forwards to the matching caller-supplied lambda. Both
 * functions read their palette from the LocalWhiteLabelColors composition local, so they must be
 * composed under a theme that provides it. Nothing here hides the sheet after a row tap: it closes
 * only when the caller stops composing it, and swipe, scrim or back gestures reach the caller
 * through onDismiss.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType

/**
 * Stateless: every label, flag and action arrives as a parameter, so the caller owns the download
 * and tracklist state and must recompose with new values for the rows to change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BoothSetMenuSheet(
    catNo: String,
    djName: String,
    rawTitle: String,
    youtubeSubtitle: String,
    isOffline: Boolean,
    isDownloading: Boolean,
    hasTracklist: Boolean,
    onDismiss: () -> Unit,
    onOpenSetSleeve: () -> Unit,
    onShareSet: () -> Unit,
    onYouTube: () -> Unit,
    onArtistBio: () -> Unit,
    onReportTracklist: () -> Unit,
    onOffline: () -> Unit,
    onReplaceTracklist: () -> Unit,
    onMarkAsPlayed: () -> Unit,
    onStartFromZero: () -> Unit,
) {
    val c = LocalWhiteLabelColors.current
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded state first.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.sheetBg,
        contentColor = c.ink,
    ) {
        // verticalScroll keeps the nine rows and the header reachable on short screens; the bottom
        // padding sits inside the scrolling content, so it appears after the last row.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = WL.screenPadding)
                .padding(bottom = 24.dp)
        ) {
            Text(catNo, style = WLType.kicker, color = c.ink3)
            Spacer(Modifier.height(2.dp))
            // Kotlin's uppercase() is locale-invariant, so the DJ name is capitalised the same way
            // whatever the device locale.
            Text(
                djName.uppercase(),
                style = WLType.sectionHeader.copy(fontSize = 20.sp),
                color = c.ink,
            )
            // Long titles are cut to two lines with an ellipsis, so the header height stays
            // bounded.
            Text(
                rawTitle,
                style = WLType.small,
                color = c.ink2,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = c.chipBorder.copy(alpha = 0.2f))

            WlSheetActionRow(Icons.Filled.MoreHoriz, stringResource(R.string.wl_booth_open_set), stringResource(R.string.wl_booth_menu_open_set_sub), onOpenSetSleeve)
            WlSheetActionRow(Icons.Filled.Share, stringResource(R.string.wl_booth_share_set), stringResource(R.string.wl_booth_menu_share_sub), onShareSet)
            // youtubeSubtitle is shown exactly as passed; a blank value makes the row drop its
            // subtitle line.
            WlSheetActionRow(Icons.Filled.PlayArrow, stringResource(R.string.wl_set_menu_youtube), youtubeSubtitle, onYouTube)
            // A null subtitle gives a single-line row.
            WlSheetActionRow(Icons.Filled.Person, stringResource(R.string.wl_set_menu_bio), null, onArtistBio)
            WlSheetActionRow(Icons.Filled.Flag, stringResource(R.string.wl_booth_report_tracklist), stringResource(R.string.wl_booth_menu_report_sub), onReportTracklist)

            Spacer(Modifier.height(6.dp))
            HorizontalDivider(color = c.chipBorder.copy(alpha = 0.2f))
            // The when checks isOffline first, so if both flags are true the row reads as
            // downloaded with a check icon. While only isDownloading is true, the row keeps the
            // download icon and shows the in-progress text. All three states call the same
            // onOffline, so the caller decides what a tap means in each state.
            WlSheetActionRow(
                if (isOffline) Icons.Filled.Check else Icons.Filled.Download,
                stringResource(
                    when {
                        isOffline -> R.string.wl_set_menu_downloaded
                        isDownloading -> R.string.wl_set_menu_downloading
                        else -> R.string.wl_set_menu_download
                    }
                ),
                onClick = onOffline,
            )
            // Only the title switches between the replace and add wording; the icon, subtitle and
            // callback stay the same.
            WlSheetActionRow(
                Icons.Filled.Add,
                stringResource(if (hasTracklist) R.string.wl_set_menu_replace_tl else R.string.wl_set_menu_add_tl),
                stringResource(R.string.wl_set_menu_tl_sub),
                onReplaceTracklist,
            )
            WlSheetActionRow(Icons.Filled.Check, stringResource(R.string.wl_set_menu_mark_played), stringResource(R.string.wl_set_menu_mark_played_sub), onMarkAsPlayed)
            WlSheetActionRow(Icons.Filled.Replay, stringResource(R.string.wl_set_menu_from_zero), stringResource(R.string.wl_set_menu_from_zero_sub), onStartFromZero)
        }
    }
}

/**
 * The modifier order matters: clip comes before clickable so the ripple keeps the rounded corners,
 * and padding comes after clickable so the padded area is part of the touch target.
 */
@Composable
fun WlSheetActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    val c = LocalWhiteLabelColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = { onClick() })
            .padding(horizontal = 6.dp, vertical = 10.dp),
        Arrangement.spacedBy(12.dp),
        Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription, so screen readers skip it and announce the title
        // text instead.
        Icon(icon, contentDescription = null, Modifier.size(22.dp), tint = c.ink)
        // weight(1f) gives the text column all the width left after the 22dp icon and the 12dp
        // gap.
        Column(Modifier.weight(1f)) {
            Text(title, style = WLType.bodyBold.copy(fontSize = 14.5.sp), color = c.ink)
            // isNullOrBlank hides null, empty and whitespace-only subtitles alike, and its
            // contract lets subtitle be used as a non-null String on the next line.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, style = WLType.small, color = c.ink2)
            }
        }
    }
}
