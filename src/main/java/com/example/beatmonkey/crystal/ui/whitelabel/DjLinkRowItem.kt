/*
 * Draws one lazy-list row with the DJ name in upper case on the left and a tappable profile link
 * on the right. Tapping the link reports primaryDjName through onDjClick, not the name shown in
 * the row.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

@Composable
internal fun LazyItemScope.DjLinkRowItem(
    crateItem: CrateItem,
    colors: WhiteLabelColors,
    onDjClick: (String) -> Unit,
    primaryDjName: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = WL.screenPadding, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Weight 1f gives the name whatever width the link leaves, and one line with an ellipsis
        // stops a long name from pushing the link off the row.
        Text(
            text = crateItem.dj.uppercase(),
            color = colors.ink,
            style = WLType.sectionHeader.copy(fontSize = 17.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // Clickable comes before padding, so the 4dp padding sits inside the touch area and
        // enlarges the tap target around the resource text.
        Text(
            text = stringResource(R.string.wl_set_more_profile),
            color = colors.blue,
            style = WLType.bodyBold.copy(fontSize = 13.sp),
            modifier = Modifier
                .clickable(role = Role.Button) {
                    onDjClick(primaryDjName)
                }
                .padding(4.dp),
        )
    }
}
