/*
 * Holds the full argument list of one booth tracklist call, with its three changed masks and the
 * defaults mask, in fields that never change after construction. When invoked with a composer and
 * an int, it forwards everything in declaration order to boothTracklistRestart, so a new parameter
 * must go in the same position here and there.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Keeps the arguments of one composable call and replays that call.
class BoothTracklistRestartLambda(
    @JvmField val state: BoothTracklistState?,
    @JvmField val onEvent: Function1<*, *>?,
    @JvmField val title: String?,
    @JvmField val subtitle: String?,
    @JvmField val query: String?,
    @JvmField val totalMs: Long,
    @JvmField val progress: Float,
    @JvmField val items: List<*>?,
    @JvmField val selected: List<*>?,
    @JvmField val pending: List<*>?,
    @JvmField val isFiltered: Boolean,
    @JvmField val count: Int,
    @JvmField val filter: BoothTracklistFilter?,
    @JvmField val onFilterChange: Function1<*, *>?,
    @JvmField val expanded: Set<*>?,
    @JvmField val onToggle: Function1<*, *>?,
    @JvmField val rows: List<*>?,
    @JvmField val visible: Set<*>?,
    @JvmField val onPlay: Function1<*, *>?,
    @JvmField val onPause: Function1<*, *>?,
    @JvmField val onSkip: Function1<*, *>?,
    @JvmField val onSelect: Function1<*, *>?,
    @JvmField val modifier: Modifier?,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val changed2: Int,
    @JvmField val defaults: Int
) : @Composable () -> Unit {
    /** Only the stored arguments are replayed, in the overlay's parameter order. */
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke() {
        BoothTracklistSheetOverlay(
            state!!, onEvent as (BoothTracklistState) -> Unit, title.orEmpty(), subtitle.orEmpty(), query.orEmpty(),
            totalMs, progress, items as List<WaveformTrackSpan>, selected as List<WaveformCueMarker>,
            pending as List<SetTrackRowModel>, isFiltered, count, filter!!, onFilterChange as (BoothTracklistFilter) -> Unit,
            expanded as Set<String>, onToggle as (String) -> Unit, rows as List<TrackMomentSnapshot>, visible as Set<String>,
            onPlay as (SetTrackRowModel) -> Unit, onPause as (Long) -> Unit, onSkip as (SetTrackRowModel) -> Unit,
            onSelect as (String) -> Unit, modifier ?: Modifier,
        )
    }
}
