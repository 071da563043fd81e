/*
 * Shows a lazy-list section header whose text is a string resource filled with the festival name
 * in upper case, in the same 17sp section style as the DJ row's name.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

@Composable
internal fun LazyItemScope.AlsoAtHeaderItem(
    effectiveFestival: String,
    colors: WhiteLabelColors,
) {
    // A 20dp top and 8dp bottom padding set the header apart from the items above and keep it
    // close to the ones below. Upper-casing happens here, so callers pass the name unchanged.
    Text(
        text = stringResource(
            R.string.wl_set_more_also_at,
            effectiveFestival.uppercase(),
        ),
        color = colors.ink,
        style = WLType.sectionHeader.copy(fontSize = 17.sp),
        modifier = Modifier.padding(
            start = WL.screenPadding,
            end = WL.screenPadding,
            top = 20.dp,
            bottom = 8.dp,
        ),
    )
}
