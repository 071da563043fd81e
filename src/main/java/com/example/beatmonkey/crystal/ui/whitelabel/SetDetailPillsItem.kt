/*
 * Builds the row of metadata pills for a set: duration, track count or a no-tracklist notice,
 * unidentified-track count, offline state and a YouTube marker. Each pill appears only when its
 * input says so, and the order of the checks below sets the order of the pills. The pills wrap
 * onto more lines when the row runs out of width.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WL

/**
 * LazyColumn item — meta-pill row (duration / tracks / no-tracklist /
 * IDs / offline / YouTube).
 */
@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.SetDetailPillsItem(
    isOffline: Boolean,
    effectiveDurationSec: Long,
    trackRows: List<SetTrackRowModel>,
    idTrackCount: Int,
    effectiveTracklistLoading: Boolean,
    verifiedYoutubeUrl: String?,
) {
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = WL.screenPadding, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The duration pill is skipped whenever formatCrateDuration returns a blank string for the
        // given seconds.
        val durationLabel = formatCrateDuration(effectiveDurationSec)
        if (durationLabel.isNotBlank()) {
            SetMetaPill(label = durationLabel)
        }
        // Once rows exist the count pill shows whatever the loading flag says. With no rows it
        // depends on loading: while loading no pill shows, and after loading the muted
        // no-tracklist pill appears.
        if (trackRows.isNotEmpty()) {
            SetMetaPill(
                label = stringResource(R.string.wl_set_pill_tracks, trackRows.size),
            )
        } else if (!effectiveTracklistLoading) {
            SetMetaPill(
                label = stringResource(R.string.wl_set_pill_no_tracklist),
                muted = true,
            )
        }
        // Zero or negative counts hide the IDs pill.
        if (idTrackCount > 0) {
            SetMetaPill(
                label = stringResource(R.string.wl_set_pill_ids, idTrackCount),
                muted = true,
            )
        }
        if (isOffline) {
            SetMetaPill(label = stringResource(R.string.wl_set_pill_offline), offline = true)
        }
        // Only a non-blank URL adds the pill; the URL itself is never shown.
        if (!verifiedYoutubeUrl.isNullOrBlank()) {
            SetMetaPill(label = stringResource(R.string.wl_set_pill_youtube))
        }
    }
}
