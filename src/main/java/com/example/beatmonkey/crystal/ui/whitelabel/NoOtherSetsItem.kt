/*
 * Shows one line of resource text as a lazy-list item, in the secondary ink2 colour and body
 * style, indented by the screen padding.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

@Composable
internal fun LazyItemScope.NoOtherSetsItem(colors: WhiteLabelColors) {
    // Only 4dp of vertical padding keeps this line close to its neighbours, unlike the 14dp used
    // by the DJ row.
    Text(
        text = stringResource(R.string.wl_set_more_no_other),
        color = colors.ink2,
        style = WLType.body,
        modifier = Modifier.padding(
            horizontal = WL.screenPadding,
            vertical = 4.dp,
        ),
    )
}
