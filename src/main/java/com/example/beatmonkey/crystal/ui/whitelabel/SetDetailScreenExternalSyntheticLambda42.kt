/*
 * Captures everything the set detail content is drawn from, including the search text, playback
 * position, selection set, lookup map, and the back, scroll and dialog callbacks. It forwards all
 * of it to setDetailScreenLambda42 whenever it is called with a Composer and an Int. The three
 * mask values travel alongside unchanged, so one instance always redraws from the same snapshot of
 * inputs.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composer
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
    public val onScrolled: (Boolean) -> Unit,
    public val nestedScroll: NestedScrollConnection,
    public val modifier: Modifier,
    public val mask0: Int,
    public val mask1: Int,
    public val mask2: Int,
) : (Any?, Any?) -> Any {
    /**
     * Arguments go out in constructor order, with the Composer and Int last. onDismiss and
     * onConfirm keep star-projected function types, so their parameter types are not checked here.
     * A null or non-Int p2 makes the cast throw.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any = setDetailScreenLambda42(searchText, viewModel, liveset, isCurrentSet, duration, position, savedState, selection, entries, queue, lookup, onReset, onSelect, onChange, onDismiss, onConfirm, onBack, onScrolled, nestedScroll, modifier, mask0, mask1, mask2, p1 as Composer?, p2 as Int)
}
