/*
 * Renders the Surprise chip, which raises the shared surpriseSeed instead of choosing a filter of
 * its own. Its selection depends only on the seed, so any chip that sets the seed to 0 deselects
 * it.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R

internal class SurpriseChip(
    private val crateItems: List<CrateItem>,
    private val surpriseSeed: MutableIntState,
    private val activeFilter: MutableState<DigCrateFilter>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        val label: String = stringResource(R.string.wl_dig_chip_surprise)
        val selected: Boolean = surpriseSeed.intValue > 0
        fun onSurpriseClick(
            crateItems: List<CrateItem>,
            activeFilter: MutableState<DigCrateFilter>,
            surpriseSeed: MutableIntState,
        ) {
            // With at most one crate item outside New In, fall back to New In
            if (activeFilter.value != DigCrateFilter.NewIn && crateItems.size <= 1) {
                // The filter changes only when it is not already New In and there are 0 or 1 crate
                // items; the seed is raised in every case.
                activeFilter.value = DigCrateFilter.NewIn
            }
            // From 0 the click gives 1 and from 4 it gives 5. coerceAtLeast(1) keeps the result
            // positive even when the seed was negative or Int.MAX_VALUE + 1 wraps, so Surprise
            // always reads as selected.
            surpriseSeed.intValue = (surpriseSeed.intValue + 1).coerceAtLeast(1)
        }
        DigChip(
            label = label,
            selected = selected,
            onClick = { onSurpriseClick(crateItems, activeFilter, surpriseSeed)},
        )
    }
}
