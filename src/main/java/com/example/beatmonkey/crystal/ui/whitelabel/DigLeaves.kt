/*
 * Small pieces of the Dig home: section headers with an action link, the filter chips above the
 * crate, and the round DJ portraits of the DJ row.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType

@Composable
fun DigSectionHeader(
    title: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onActionClick: () -> Unit = onAction ?: {},
) {
    val colors = LocalWhiteLabelColors.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), color = colors.ink, style = WLType.sectionHeader)
        if (!actionLabel.isNullOrBlank()) {
            Text(
                actionLabel,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onActionClick).padding(6.dp),
                color = colors.pinkText,
                style = WLType.kicker,
            )
        }
    }
}

@Composable
fun DigChip(
    label: String = "",
    selected: Boolean = false,
    onClick: () -> Unit,
    text: String = label,
    active: Boolean = selected,
) {
    val colors = LocalWhiteLabelColors.current
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (active) colors.ink else Color.Transparent)
            .border(1.dp, colors.chipBorder, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (active) colors.onInk else colors.ink,
        style = WLType.kicker,
        maxLines = 1,
    )
}

@Composable
fun DjPortraitItem(dj: DJSummary, onClick: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    Column(
        Modifier.width(84.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(72.dp).clip(CircleShape).background(colors.paper2), contentAlignment = Alignment.Center) {
            if (dj.image_url.isNotBlank()) {
                AsyncImage(model = dj.image_url, contentDescription = dj.dj_name, contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp))
            } else {
                Text(dj.dj_name.take(1).uppercase(), color = colors.ink, style = WLType.sectionHeader)
            }
        }
        Text(dj.dj_name, color = colors.ink, style = WLType.small, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
    }
}
