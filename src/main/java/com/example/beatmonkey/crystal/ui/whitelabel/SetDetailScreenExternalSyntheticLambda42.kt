/*
 * Captures everything the set detail content is drawn from, including the search text, playback
 * position, selection set, lookup map, and the back, scroll and dialog callbacks. It forwards all
 * of it to SetDetailScreen whenever it is invoked; the three mask values are kept as captured, so
 * one instance always redraws from the same snapshot of inputs.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.DownloadStatus
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.SavedPlaybackState

// Recomposes the set detail content with the captured arguments
public class SetDetailScreenExternalSyntheticLambda42(
    public val searchText: String,
    public val viewModel: LivesetViewModel,
    public val liveset: LivesetItem,
    public val isCurrentSet: Boolean,
    public val duration: Long,
    public val position: Long,
    public val savedState: SavedPlaybackState,
    public val selection: Set<String>,
    public val entries: List<*>,
    public val queue: List<*>,
    public val lookup: Map<*, *>,
    public val onReset: () -> Unit,
    public val onSelect: (String) -> Unit,
    public val onChange: (String) -> Unit,
    public val onDismiss: Function1<*, *>,
    public val onConfirm: Function2<*, *, *>,
    public val onBack: () -> Unit,
    public val onScrolled: (Long) -> Unit,
    public val nestedScroll: NestedScrollConnection,
    public val modifier: Modifier,
    public val mask0: Int,
    public val mask1: Int,
    public val mask2: Int,
) : @Composable () -> Unit {
    /** Replays the SetDetailScreen call with the captured arguments, in its parameter order. */
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke() = SetDetailScreen(
        searchText, viewModel, liveset, isCurrentSet, duration, position, savedState, selection,
        entries as List<LivesetItem>, queue as List<LivesetItem>, lookup as Map<String, DownloadStatus>,
        onReset, onSelect, onChange, onDismiss as (String) -> Unit, onConfirm as (LivesetItem, Long?) -> Unit,
        onBack, onScrolled, nestedScroll, modifier,
    )
}
