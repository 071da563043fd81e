/*
 * Holds one track row's data, its callbacks and its flags, and replays them into
 * setDetailScreenLambda13 each time it is called with a Composer and an Int, so the row can be
 * redrawn without rebuilding its arguments.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recomposes a track row with the captured arguments
public class SetDetailScreenExternalSyntheticLambda13(
    public val row: SetTrackRowModel,
    public val isSelected: Boolean,
    public val onPlay: () -> Unit,
    public val onPause: () -> Unit,
    public val onRemove: () -> Unit,
    public val onMove: () -> Unit,
    public val modifier: Modifier,
    public val enabled: Boolean,
    public val onLongClick: () -> Unit,
    public val onDrag: () -> Unit,
    public val onDrop: () -> Unit,
    public val expanded: Boolean,
    public val onToggle: () -> Unit,
    public val rowId: Long,
    public val index: Int,
    public val mask: Int,
    public val changedFlags: Int,
) : (Any?, Any?) -> Any {
    /**
     * p1 may be null and is cast to Composer?, but p2 must be a non-null Int or the cast throws.
     * The mask and changedFlags values pass through unchanged after the captured values.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any = setDetailScreenLambda13(row, isSelected, onPlay, onPause, onRemove, onMove, modifier, enabled, onLongClick, onDrag, onDrop, expanded, onToggle, rowId, index, mask, changedFlags, p1 as Composer?, p2 as Int)
}
