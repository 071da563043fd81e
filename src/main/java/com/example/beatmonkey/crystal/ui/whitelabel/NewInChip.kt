/*
 * Renders the New In filter chip, reading and writing the activeFilter and surpriseSeed state that
 * the other dig chips share.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R

internal class NewInChip(
    private val activeFilter: MutableState<DigCrateFilter>,
    private val surpriseSeed: MutableIntState,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        val label: String = stringResource(R.string.wl_dig_chip_new_in)
        // A positive seed leaves New In unselected even while it is the active filter, because
        // SurpriseChip is the one that reads as selected then.
        val selected = activeFilter.value == DigCrateFilter.NewIn && surpriseSeed.intValue == 0
        // Setting the seed to 0 clears Surprise's selection, so only this chip is highlighted
        // afterwards.
        val onClick: () -> Unit = { activeFilter.value = DigCrateFilter.NewIn; surpriseSeed.intValue = 0 }
        DigChip(label = label, selected = selected, onClick = onClick)
    }
}
