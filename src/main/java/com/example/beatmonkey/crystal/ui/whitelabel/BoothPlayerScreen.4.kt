/*
 * Draws the booth's YouTube button, deriving its accessibility label, enabled state and glyph from
 * a BoothYoutubeTarget and whether a lookup is still pending. A pending lookup takes precedence
 * everywhere: it picks the checking label, keeps the button enabled and shows the dimmed play
 * badge. A settled Search target shows a magnifier, while every other case shows a play arrow
 * inside a rounded ink badge.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL

@Composable
private fun BoothYoutubeButton(
    target: BoothYoutubeTarget,
    isLookupPending: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalWhiteLabelColors.current
    // Branch order matters: pending is tested first, and the failed-Search case must come before
    // plain Search, or it could never match.
    val cd = when {
        isLookupPending -> stringResource(R.string.wl_booth_youtube_cd_checking)
        target is BoothYoutubeTarget.SourceAt -> stringResource(R.string.wl_booth_youtube_cd_source)
        target is BoothYoutubeTarget.Search && target.lookupFailed ->
            stringResource(R.string.wl_booth_youtube_cd_failed)
        target is BoothYoutubeTarget.Search -> stringResource(R.string.wl_booth_youtube_cd_search)
        else -> stringResource(R.string.wl_booth_youtube_cd_unavailable) // Unavailable, lookup done
    }
    // Only Unavailable disables the button, and even then a pending lookup keeps it tappable; for
    // example, Unavailable with isLookupPending true gives enabled true.
    val enabled = target !is BoothYoutubeTarget.Unavailable || isLookupPending
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(WL.touchMin).semantics {
            // The label lives on the button's semantics because both inner icons pass null
            // descriptions, so screen readers announce only this text.
            contentDescription = cd
        },
        enabled = enabled,
    ) {
        if (target is BoothYoutubeTarget.Search && !isLookupPending) {
            // Search path: a magnifier instead of the play glyph.
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.boothInk,
            )
        } else {
            // The badge is filled with boothInk and the arrow tinted booth, so the glyph appears
            // in inverse colors.
            Box(
                modifier = Modifier
                    .size(width = 24.dp, height = 17.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(
                        colors.boothInk.copy(
                            alpha = if (isLookupPending || target is BoothYoutubeTarget.Unavailable) {
                                // Dimmed while pending or Unavailable; full opacity is left for
                                // settled non-Search targets such as SourceAt.
                                0.4f
                            } else {
                                1f
                            },
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = colors.booth,
                )
            }
        }
    }
}
