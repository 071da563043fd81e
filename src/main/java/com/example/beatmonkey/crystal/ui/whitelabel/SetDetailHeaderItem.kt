/*
 * Draws the set-detail header as one full-width row, with a rounded back control on the left and
 * the crate's catalogue number pushed to the right edge. The back control is a nested row, so its
 * icon, its label and the padding around them form a single button that calls onBack. All colours
 * come from the WhiteLabelColors passed in.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/** Хедер экрана сета: кнопка «назад» и номер каталога. */
@Composable
internal fun SetDetailHeaderItem(
    onBack: () -> Unit,
    crateItem: CrateItem,
    colors: WhiteLabelColors,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // defaultMinSize keeps the tap target at least WL.touchMin tall. clip comes before
        // clickable so the press ripple stays inside the 24 dp rounded shape. Padding comes last
        // so the padded area is still part of the clickable region.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = WL.touchMin)
                .clip(RoundedCornerShape(24.dp))
                .clickable(role = Role.Button, onClick = { onBack() })
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The icon and the text label both use the wl_set_back string, and both are tinted
            // with colors.ink.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.wl_set_back),
                modifier = Modifier.size(20.dp),
                tint = colors.ink
            )
            Text(
                stringResource(R.string.wl_set_back),
                color = colors.ink,
                style = WLType.kicker.copy(fontSize = 11.5.sp)
            )
        }
        // The weighted spacer takes up all leftover width, which pushes the catalogue number to
        // the far end even though the row uses Arrangement.Start.
        Spacer(Modifier.weight(1f))
        // The catalogue number uses the dimmer ink3 colour and the unmodified kicker style, while
        // the back label uses an 11.5 sp override.
        Text(
            crateItem.catNo,
            color = colors.ink3,
            style = WLType.kicker
        )
    }
}
