/*
 * Holds the full argument list of one booth tracklist call, with its three changed masks and the
 * defaults mask, in fields that never change after construction. When invoked with a composer and
 * an int, it forwards everything in declaration order to boothTracklistRestart, so a new parameter
 * must go in the same position here and there.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Keeps the arguments of one composable call and replays them with the composer it is invoked with.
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
) : Function2<Any?, Any?, Any?> {

    /**
     * Only the two invoke arguments vary between calls, and all others are the values captured at
     * construction.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // A p1 that is not a Composer or a p2 that is not an Int makes the casts throw
        // ClassCastException before the call.
        return boothTracklistRestart(
            state, onEvent, title, subtitle, query, totalMs, progress, items, selected, pending, isFiltered,
            count, filter, onFilterChange, expanded, onToggle, rows, visible, onPlay, onPause, onSkip, onSelect,
            modifier, changed, changed1, changed2, defaults, p1 as Composer?, p2 as Int?
        )
    }
}
