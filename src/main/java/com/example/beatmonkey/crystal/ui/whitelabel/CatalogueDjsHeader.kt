/*
 * Draws the header above the DJ list: the count of filtered DJs on the left, a chip on the right
 * that enters or leaves selection mode, and a faint divider below. Selection mode and the selected
 * keys are MutableState holders owned by the caller, so the chip writes straight into the same
 * state that the row tap and long-press handlers read and change.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

@Composable
fun CatalogueDjsHeader(
    filteredDjs: List<DJSummary>,
    isDjSelectionMode: MutableState<Boolean>,
    selectedDjKeys: MutableState<Set<String>>,
    colors: WhiteLabelColors,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = WL.screenPadding, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text  = stringResource(R.string.wl_cat_djs_count, filteredDjs.size),
            color = colors.ink3,
            style = WLType.kicker,
        )
        // In selection mode the label carries the current number of selected keys, so three
        // selected rows give the selected-count string filled with 3; otherwise it shows the plain
        // select prompt.
        CatalogueChip(
            label = if (isDjSelectionMode.value)
                stringResource(R.string.wl_cat_djs_selected_count, selectedDjKeys.value.size)
            else stringResource(R.string.wl_cat_djs_select),
            active = isDjSelectionMode.value,
            onClick = {
                if (isDjSelectionMode.value) {
                    // Leaving selection mode also empties the set, so entering again through the
                    // chip starts with nothing selected instead of the old keys.
                    isDjSelectionMode.value = false
                    selectedDjKeys.value = emptySet()
                } else {
                    isDjSelectionMode.value = true
                }
            },
        )
    }
    HorizontalDivider(thickness = 1.dp, color = colors.chipBorder.copy(alpha = 0.25f))
}
