/*
 * Lays out one DJ entry in the list used to choose the merge target, and every visual cue depends
 * on the single isTarget flag. The row has no click handling of its own, so the caller must handle
 * selection and pass the result back through isTarget.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/**
 * Single DJ option row in the merge target picker.
 * Radio-button-style icon + name + primary mini-badge for the currently
 * elected target.
 */
@Composable
fun DjOptionRow(colors: WhiteLabelColors, option: DJSummary, isTarget: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description because the name text beside it already
        // identifies the entry; the target gets the pinkText tint and other rows get ink3.
        Icon(
            if (isTarget) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (isTarget) colors.pinkText else colors.ink3,
        )
        Spacer(Modifier.width(10.dp))
        // The weight gives the name all the width left after the icon, the spacer and the badge
        // when present, so a long name is cut to one ellipsized line instead of pushing the badge
        // out of the row.
        Text(
            safeNullableString(option.dj_name),
            modifier = Modifier.weight(1f),
            color = colors.ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = if (isTarget) WLType.bodyBold else WLType.body,
        )
        // Only the target row shows the badge, so a picker that marks one option as the target
        // shows one badge.
        if (isTarget) {
            CatalogueMiniBadge(
                text = stringResource(R.string.wl_cat_djs_merge_primary),
                bg = colors.ink,
                fg = colors.onInk,
            )
        }
    }
}
