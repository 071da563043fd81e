/*
 * Shows the unsorted row with its count. Tapping it sends the user to the sets segment with the
 * no-event filter applied.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun UnsortedRowContent(
            unsortedCount: Int,
            festivalFilter: MutableState<String?>,
            activeFilter: MutableState<CatalogueSetFilter>,
            searchQuery: MutableState<String>,
            activeSegment: MutableState<CatalogueSegment>,
        ) {
            CatalogueUnsortedRow(unsortedCount = unsortedCount) {
                // Festival and search are cleared so nothing left over from earlier narrows the
                // no-event view further.
                festivalFilter.value = null
                activeFilter.value   = CatalogueSetFilter.NO_EVENT
                searchQuery.value    = ""
                activeSegment.value  = CatalogueSegment.SETS
            }
        }
