/*
 * Renders a thin, stateless card that announces an available update, taking the version name and
 * an optional release note from UpdateInfo and its colours from the white-label palette. Data
 * flows one way. The two callbacks are handed straight to the download button and the close
 * button, and the banner keeps no visibility state of its own, so it stays on screen until the
 * caller stops composing it. The row lays out, from left to right, an icon tile, a text column
 * that takes the leftover width, the download button and the close button.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.data.UpdateInfo
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors

/**
 * Dunne banner die een beschikbare update aankondigt.
 *
 *   ▝▞▘ Update beschikbaar (v…)   [ DOWNLOADEN ]   [ ✕ ]
 *
 * Functionaliteit:
 *  - Toont versie uit [UpdateInfo] en, indien niet leeg, de "what's new"-regel.
 *  - DOWNLOADEN-knop → [onDownload].
 *  - [✕] → [onDismiss].
 *
 * Styling via de white-label kleuren + [WLType].
 */
@Composable
fun UpdateBanner(
    updateInfo: UpdateInfo,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read from the composition local, so the banner follows whichever white-label palette the
    // surrounding theme provides.
    val colors = LocalWhiteLabelColors.current

    // The caller's modifier is applied first, then full width and the outer padding, so callers
    // can only add to this layout, not replace it.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = colors.card,
        shadowElevation = 6.dp,
        border = BorderStroke(1.5.dp, colors.chipBorder),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clip comes before background so that the paper2 fill takes the 10 dp rounded shape;
            // with the order swapped, the fill would be a square.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.paper2),
                contentAlignment = Alignment.Center,
            ) {
                // The null description marks the icon as decorative, so screen readers skip it and
                // read the title text instead.
                Icon(
                    imageVector = Icons.Default.CloudDownload,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.ink,
                )
            }

            Spacer(Modifier.width(10.dp))

            // The weight gives this column only the width left after the fixed-size tile, spacers
            // and buttons, so long text is cut off instead of pushing the buttons out of the row.
            Column(modifier = Modifier.weight(1f)) {
                // The title is limited to one line with an ellipsis, so a long version name ends
                // in "…" rather than wrapping and making the banner taller.
                Text(
                    text = "Update beschikbaar (v${updateInfo.versionName})",
                    style = WLType.bodyBold.copy(fontSize = 13.sp),
                    color = colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // isNotBlank also skips text made only of whitespace, such as "  ", so an empty
                // second line never takes up height.
                if (updateInfo.whatsNew.isNotBlank()) {
                    Text(
                        text = updateInfo.whatsNew,
                        style = WLType.small.copy(fontSize = 11.sp),
                        color = colors.ink2,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            Spacer(Modifier.width(8.dp))

            // The fixed 32 dp height and narrow content padding keep the button inside the thin
            // banner, and the ink/onInk colours make it the strongest element in the row.
            Button(
                onClick = onDownload,
                modifier = Modifier.height(32.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.ink,
                    contentColor = colors.onInk,
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) {
                Text(
                    "DOWNLOADEN",
                    style = WLType.bubble,
                )
            }

            Spacer(Modifier.width(2.dp))

            // Only invokes onDismiss; "Sluiten" is the accessibility label for the close icon.
            IconButton(onClick = onDismiss, modifier = Modifier.size(26.dp)) {
                Icon(
                    Icons.Default.Close,
                    "Sluiten",
                    modifier = Modifier.size(15.dp),
                    tint = colors.ink3,
                )
            }
        }
    }
}
