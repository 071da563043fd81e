/*
 * Draws the header above the catalogue list, with a count line built from the sizes of the shown
 * and filtered lists and a sort chip that moves the caller-owned CatalogueSort state to next() on
 * each tap. The lists are only measured, so empty lists give counts of zero. Writing the state
 * recomposes whatever reads it, including this chip's label.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/**
 * Upper-cased count line (shown and filtered sets) on the left and the tappable sort chip
 * on the right. Tapping the chip advances [CatalogueSort].
 */
@Composable
internal fun LazyItemScope.SortHeaderRow(
    shownSets: List<CatalogueSetItem>,
    filteredSets: List<CatalogueSetItem>,
    colors: WhiteLabelColors,
    activeSort: MutableState<CatalogueSort>,
) {
    // SpaceBetween puts the count text at the start and the chip at the end of the full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = WL.screenPadding, top = 10.dp, end = WL.screenPadding, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The shown count goes in before the filtered count, so 20 shown out of 57 filtered fill
        // the string's two placeholders in that order; uppercase() runs on the whole formatted
        // text.
        Text(
            text = stringResource(
                R.string.wl_cat_loaded_count,
                shownSets.size,
                filteredSets.size
            ).uppercase(),
            color = colors.ink3,
            style = WLType.kicker,
        )
        // isSelected is fixed to false, so this chip never draws as selected. The remembered
        // lambda reads activeSort.value when tapped, so each tap advances from the current sort.
        CatalogueChip(
            label = stringResource(activeSort.value.labelRes()),
            isSelected = false,
            onClick = remember { { activeSort.value = activeSort.value.next() } },
        )
    }
}
