/*
 * Holds one track row's data, its callbacks and its flags, and replays them into
 * setDetailScreenLambda13 each time it is composed, so the row can be redrawn without rebuilding
 * its arguments. The values are those of the booth TrackRow, in its parameter order.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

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
) : @Composable () -> Unit {
    /**
     * The index, mask and changedFlags values pass through unchanged after the captured values.
     */
    @Composable
    override fun invoke() = setDetailScreenLambda13(row, isSelected, onPlay, onPause, onRemove, onMove, modifier, enabled, onLongClick, onDrag, onDrop, expanded, onToggle, rowId, index, mask, changedFlags)
}

// The booth track row (TrackRow) in modifier; rowId is the packed background Color, the three Ints are restart flags.
@Composable
internal fun setDetailScreenLambda13(
    row: SetTrackRowModel, isFollowed: Boolean, onCartClick: () -> Unit, onToggleFavoriteId: () -> Unit, onFollowId: () -> Unit,
    onOpenTrackMenu: () -> Unit, modifier: Modifier, isFavorite: Boolean, onToggleFavorite: () -> Unit, onAddTracklist: () -> Unit,
    onOpenDj: (() -> Unit)?, showActions: Boolean, onCloseMenu: () -> Unit, background: Long, index: Int, mask: Int, changedFlags: Int,
) = Box(modifier) {
    TrackRow(row, isFollowed, onCartClick, onToggleFavoriteId, onFollowId, onOpenTrackMenu, isFavorite, onToggleFavorite,
        onAddTracklist, onOpenDj, showActions, onCloseMenu, Color(background.toULong()))
}
