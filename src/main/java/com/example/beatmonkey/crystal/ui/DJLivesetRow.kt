/*
 * Draws one liveset as a horizontal row with a round play/pause button, a title and subtitle
 * column, a YouTube button and a favorite button. The row keeps no state of its own. The caller's
 * isCurrent and isPlaying flags pick the icon and colours and decide what a tap on the circle
 * does. Taps are reported only through the callbacks, so the caller owns playback and favorite
 * state and must pass new flags for the row to change.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.data.DJDetailResponse
import com.example.beatmonkey.crystal.data.DJLiveset
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.components.YouTubeIconButton
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/** Speel/pauze, titel, YouTube, favoriet. */
@Composable
fun DJLivesetRow(
    livesetItem: LivesetItem,
    liveset: DJLiveset,
    djDetail: DJDetailResponse,
    isFav: Boolean,
    isCurrent: Boolean,
    isPlaying: Boolean,
    colors: WhiteLabelColors,
    onTogglePlayPause: () -> Unit,
    onSelectSet: (LivesetItem) -> Unit,
    onToggleFavorite: (LivesetItem) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(14.dp),
    ) {
        // The current set toggles play/pause; any other set gets selected.
        val select = {
            if (isCurrent) onTogglePlayPause() else onSelectSet(livesetItem)
        }
        // Clipping comes before background and clickable so the fill and the press ripple follow
        // the circle. The current set gets a pink fill, and every other set gets the paper fill
        // plus a faint outline at 35% alpha.
        Box(
            contentAlignment = Alignment.Center,
            modifier =
                Modifier.size(42.dp)
                    .clip(CircleShape)
                    .background(if (isCurrent) colors.pink else colors.paper2)
                    .clickable(onClick = select)
                    .then(
                        if (!isCurrent)
                            Modifier.border(
                                1.dp,
                                colors.chipBorder.copy(alpha = 0.35f),
                                CircleShape,
                            )
                        else Modifier,
                    ),
        ) {
            // Pause shows only when this set is current and playing. A current but paused set
            // shows PlayArrow, as does every other set.
            Icon(
                imageVector =
                    if (isCurrent && isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = "Speel af",
                tint = if (isCurrent) colors.onAccent else colors.ink,
                modifier = Modifier.size(22.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width the fixed 42dp button, the spacers and
        // the two icon buttons leave, so long text is ellipsized rather than pushing the buttons
        // out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = formatLivesetDisplayTitle(liveset.title, djDetail.dj_name),
                style = WLType.bodyBold.copy(fontSize = 15.sp),
                color = if (isCurrent) colors.onInk else colors.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle joins the DJ name and the formatted duration with a middle dot on one
            // line. On the current row it uses onInk at 72% alpha, dimmer than the title above it.
            Text(
                text = djDetail.dj_name + " · " + formatSeconds(liveset.duration),
                style = WLType.small,
                color = if (isCurrent) colors.onInk.copy(alpha = 0.72f) else colors.ink2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Spacer(Modifier.width(6.dp))
        YouTubeIconButton(livesetItem)
        // The click only hands the item back, and flipping isFav is up to the caller.
        // FavoriteIconContent also gets isCurrent, like the other parts of the row.
        androidx.compose.material3.IconButton(
            onClick = { onToggleFavorite(livesetItem) },
            modifier = Modifier.size(38.dp),
        ) {
            FavoriteIconContent(
                isFav = isFav,
                isCurrent = isCurrent,
                colors = colors,
            )
        }
    }
}
