/*
 * Renders a scrolling list of liveset cards, each showing a cover, title, DJ name, download state,
 * a favorite toggle and a play button. The screen holds no state of its own: the caller supplies
 * the items, favorite ids, download statuses and the current playback, and every user action goes
 * back out through a callback. Each card works out whether it is the playing set, whether it is
 * favorited, its download status and its cover source from those inputs. It then switches its
 * colors, border and button icons on those values.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.theme.crystalPink
import com.example.beatmonkey.crystal.ui.theme.prismBorderGradient

// ============ MAIN SCREEN ============

@Composable
fun CrystalFavoritesScreen(
    items: List<LivesetItem>,
    favoriteIds: Set<String>,
    downloadStatusMap: Map<String, DownloadStatus>,
    currentPlayingSet: LivesetItem?,
    isPlaying: Boolean,
    onSelectSet: (LivesetItem) -> Unit,
    onTogglePlayPause: () -> Unit,
    onToggleFavorite: (LivesetItem) -> Unit,
    onRetryDownload: (LivesetItem) -> Unit,
    nestedScrollConnection: NestedScrollConnection,
    spacing: Dp,
    modifier: Modifier = Modifier
) {
    // The context is read once per composition and reused by every item below to query offline
    // storage.
    val context = LocalContext.current

    // The caller's modifier goes on this outer Box, not on the list, so the list always fills
    // whatever space the Box is given.
    Box(modifier = modifier.fillMaxSize()) {
        // nestedScroll hands scroll deltas to the supplied connection before and after the list
        // consumes them, so a parent can react to list scrolling. The list has 16dp of padding
        // around its content and the caller's spacing between cards.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .nestedScroll(nestedScrollConnection),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(spacing)
        ) {
            // Item ids must be unique, because LazyColumn rejects duplicate keys. Keying by id
            // also keeps each card's state attached to its set when the list is reordered.
            items(items, key = { it.id }) { livesetItem ->
                val isCurrentSet = currentPlayingSet?.id == livesetItem.id
                // The comparison above is false for every card when currentPlayingSet is null, so
                // no card is highlighted while nothing is loaded.
                val isFavorited = favoriteIds.contains(livesetItem.id)
                // Without a known status, fall back to what is stored offline
                val downloadStatus = downloadStatusMap[livesetItem.id]
                    ?: if (com.example.beatmonkey.crystal.data.OfflineStorage.isDownloaded(context, livesetItem.id)) {
                        // The offline check only runs when the map has no entry for this id. A
                        // status that is present, even NOT_DOWNLOADED, always wins over what is on
                        // disk.
                        DownloadStatus.DOWNLOADED
                    } else DownloadStatus.NOT_DOWNLOADED
                // Prefer the locally downloaded cover when it exists
                val offlineCover = com.example.beatmonkey.crystal.data.OfflineStorage
                    .getDownloadedCoverFile(context, livesetItem.id)
                    ?.let { file -> if (file.exists()) "file://${file.absolutePath}" else null }
                val effectiveCoverUrl = offlineCover ?: livesetItem.coverUrl

                // The shadow is applied before the clip so it can still draw outside the rounded
                // shape. The clip comes before clickable so the press ripple stays inside the 20dp
                // corners.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 12.dp,
                            shape = RoundedCornerShape(20.dp),
                            spotColor = crystalPink.copy(alpha = 0.15f)
                        )
                        .clip(RoundedCornerShape(20.dp))
                        .clickable {
                            // This is the same branch as the play button below. A tap on the
                            // playing set toggles playback, and a tap on any other set asks the
                            // caller to switch to it.
                            if (isCurrentSet) onTogglePlayPause() else onSelectSet(livesetItem)
                        },
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White.copy(alpha = if (isCurrentSet) 0.15f else 0.07f)
                    ),
                    border = BorderStroke(
                        1.dp,
                        if (isCurrentSet) SolidColor(crystalPink) else prismBorderGradient
                    )
                ) {
                    // The card is laid out left to right as the 56dp cover, the text column, the
                    // favorite button and then the play button.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The cover is cropped to fill a 56dp square with 12dp rounded corners,
                        // whatever its aspect ratio.
                        AsyncImage(
                            model = effectiveCoverUrl,
                            contentDescription = livesetItem.title,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(12.dp))
                        )

                        Spacer(modifier = Modifier.width(12.dp))

                        // The weight gives the text column all width not taken by the fixed-size
                        // cover and buttons. Long titles are therefore ellipsized instead of
                        // pushing the buttons off the card.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = livesetItem.title,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = if (isCurrentSet) crystalPink else Color.White,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 20.sp
                            )

                            // An empty DJ name leaves out the second line entirely, so no blank
                            // row is reserved.
                            if (livesetItem.dj.isNotEmpty()) {
                                Text(
                                    text = livesetItem.dj,
                                    fontSize = 14.sp,
                                    color = Color.White.copy(alpha = 0.7f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }

                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(top = 4.dp)
                            ) {
                                // NOT_DOWNLOADED and any other status fall through to Unit and
                                // draw nothing. The row still keeps its 4dp top padding.
                                when (downloadStatus) {
                                    // This is a small indeterminate spinner; no progress fraction
                                    // is shown.
                                    DownloadStatus.DOWNLOADING -> {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(14.dp),
                                            color = crystalPink,
                                            strokeWidth = 2.dp
                                        )
                                    }
                                    // The icon and the label both call the same retry callback,
                                    // which makes the tap target wider. Their own clickable
                                    // handles the tap, so it does not also start playback through
                                    // the card's click.
                                    DownloadStatus.FAILED -> {
                                        Icon(
                                            imageVector = Icons.Default.Refresh,
                                            contentDescription = "Opnieuw proberen",
                                            tint = crystalPink,
                                            modifier = Modifier
                                                .size(16.dp)
                                                .clickable { onRetryDownload(livesetItem) }
                                        )
                                        // This spacer separates the retry icon from its label and
                                        // only appears in the failed state.
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Text(
                                            text = "Download opnieuw proberen",
                                            fontSize = 12.sp,
                                            color = crystalPink,
                                            modifier = Modifier.clickable { onRetryDownload(livesetItem) }
                                        )
                                    }
                                    // Downloaded sets show only a muted check mark and no text.
                                    DownloadStatus.DOWNLOADED -> {
                                        Icon(
                                            imageVector = Icons.Default.CheckCircle,
                                            contentDescription = "Gedownload",
                                            tint = Color.White.copy(alpha = 0.8f),
                                            modifier = Modifier.size(14.dp)
                                        )
                                    }
                                    else -> Unit
                                }
                            }
                        }

                        // The filled or outlined heart comes from favoriteIds alone. After a tap,
                        // the icon only changes once the caller passes in an updated set.
                        IconButton(
                            onClick = { onToggleFavorite(livesetItem) },
                            modifier = Modifier.size(32.dp)
                        ) {
                            // The description stays the same whichever heart is shown.
                            Icon(
                                imageVector = if (isFavorited) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = "Uit favorieten verwijderen",
                                tint = crystalPink.copy(alpha = 0.9f),
                                modifier = Modifier.size(18.dp)
                            )
                        }

                        Spacer(modifier = Modifier.width(4.dp))

                        // This button repeats the card's click branch so the large button and the
                        // card body behave the same way.
                        FilledIconButton(
                            onClick = {
                                if (isCurrentSet) onTogglePlayPause() else onSelectSet(livesetItem)
                            },
                            modifier = Modifier.size(40.dp),
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = crystalPink)
                        ) {
                            // Pause shows only when this card is the current set and playback is
                            // running. A current set that is paused shows the play icon again, and
                            // so does every other card. The dark tint contrasts with the pink
                            // button fill.
                            Icon(
                                imageVector = if (isCurrentSet && isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = if (isCurrentSet && isPlaying) "Pauzeer" else "Speel af",
                                modifier = Modifier.size(20.dp),
                                tint = Color(0xFF0F172A)
                            )
                        }
                    }
                }
            }
        }
    }
}
