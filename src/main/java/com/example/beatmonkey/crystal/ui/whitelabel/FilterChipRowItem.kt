/*
 * Shows every CatalogueSetFilter entry as a horizontally scrolling chip and writes the tapped
 * entry into the caller-owned MutableState, which is how the choice reaches whatever else reads
 * that state. Selection is worked out again on each recomposition by comparing each entry with the
 * state's current value.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.WL

/**
 * Horizontal chip row for [CatalogueSetFilter]; tapping a chip makes it the active filter.
 */
@Composable
internal fun LazyItemScope.FilterChipRow(
    activeFilter: MutableState<CatalogueSetFilter>,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = WL.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys are built from the entry name, so each chip keeps a stable identity in the row, and
        // remember(filter) keeps one click lambda per entry across recompositions.
        items(CatalogueSetFilter.entries, key = { "filter_${it.name}" }) { filter ->
            CatalogueChip(
                label = stringResource(filter.labelRes()),
                isSelected = activeFilter.value == filter,
                onClick = remember(filter) { { activeFilter.value = filter } },
            )
        }
    }
}
