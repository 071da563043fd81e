/*
 * Renders a centered loading row for a lazy list: a small pink spinner followed by a muted,
 * kicker-styled loading label. Colors come from the WhiteLabelColors given at construction, and
 * Content is an extension on LazyItemScope, so it can only be called inside a lazy list item
 * block.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class SetLoadingRowItem(private val colors: WhiteLabelColors) {
    @Composable
    fun LazyItemScope.Content() {
        // The row's height comes only from the 36dp vertical padding, and fillMaxWidth with
        // centered arrangement keeps spinner and label grouped mid-row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 36.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp), color = colors.pink, strokeWidth = 2.dp,
            )
            // Gap between the 18dp spinner and the label.
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(R.string.wl_set_tl_loading), color = colors.ink3,
                style = WLType.kicker,
            )
        }
    }
}
