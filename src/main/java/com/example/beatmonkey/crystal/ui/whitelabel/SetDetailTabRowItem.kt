/*
 * Shows the tab row for the set detail screen, after a 10dp gap, as one lazy-list item. It reads
 * the selected tab from the shared activeTab state and writes a new selection back into it. The
 * tab counts come from the sizes of the track and cue lists.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SetDetailTabRowItem(
    private val trackRows: List<SetTrackRowModel>,
    private val cueCards: List<SetCueCardModel>,
    private val activeTab: MutableState<SetDetailTab>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(10.dp))
        // The selection lambda is remembered per activeTab state object. Writing value updates
        // that shared state, so anything reading activeTab, including this item, recomposes with
        // the new tab.
        val onTabSelected =
            remember(activeTab) {
                { selected: SetDetailTab ->
                    activeTab.value = selected
                }
            }
        // The counts are plain list sizes. For example, 12 track rows and no cue cards give
        // tracksCount 12 and cuesCount 0.
        SetDetailTabRow(
            active = activeTab.value,
            tracksCount = trackRows.size,
            cuesCount = cueCards.size,
            onTabSelected = onTabSelected,
        )
    }
}
