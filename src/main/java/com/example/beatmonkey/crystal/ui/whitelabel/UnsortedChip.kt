/*
 * Renders the Unsorted filter chip from a count and the shared filter and surprise state, and
 * selects that filter on click.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R

/*
 * Chip for the unsorted dig crate, labelled with its count while it has any.
 */

internal class UnsortedChip(
    private val unsortedCount: Int,
    private val activeFilter: MutableState<DigCrateFilter>,
    private val surpriseSeed: MutableIntState,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // A count of 3 is formatted into the counted label, while 0 or a negative count falls back
        // to the plain label.
        val label = if (unsortedCount > 0)
            stringResource(R.string.wl_dig_chip_unsorted, unsortedCount)
        else
            stringResource(R.string.wl_dig_chip_unsorted_plain)
        // Unlike NewInChip, selection ignores surpriseSeed, so this chip and Surprise can both
        // read as selected at once.
        val selected = activeFilter.value == DigCrateFilter.Unsorted
        // The click also sets the seed to 0, so switching to Unsorted ends any surprise state.
        DigChip(
            label = label,
            selected = selected,
            onClick = {
                activeFilter.value = DigCrateFilter.Unsorted
                surpriseSeed.intValue = 0
            },
        )
    }
}
