/*
 * Renders the favourites screen: a header with a title and a status line (downloading or the
 * subtitle of formatRecordBagSubtitle), then an empty-state card or a scrolling list of liveset
 * cards, each showing a cover, title, DJ name, download state,
 * a favorite toggle and a play button. The screen holds no state of its own: the caller supplies
 * the items, favorite ids, download statuses and the current playback, and every user action goes
 * back out through a callback. Each card works out whether it is the playing set, whether it is
 * favorited, its download status and its cover source from those inputs. It then switches its
 * colors, border and button icons on those values.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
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
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.ui.theme.crystalPink
import com.example.beatmonkey.crystal.ui.theme.prismBorderGradient

// Subtitle under the header; the offline count is only shown when there are favorites
fun formatRecordBagSubtitle(favoriteCount: Int, downloadedCount: Int): String {
    // Exactly one favorite takes the singular wording, for example 1 gives "1 bewaard nummer".
    // Every other count, including zero, takes the plural, for example 3 gives "3 bewaarde
    // nummers" and 0 gives "0 bewaarde nummers".
    val base = if (favoriteCount == 1) "1 bewaard nummer" else "$favoriteCount bewaarde nummers"
    // The offline part is appended only when there is at least one favorite. For example, (3, 2)
    // gives "3 bewaarde nummers • 2 offline beschikbaar", while (0, 5) gives just "0 bewaarde
    // nummers" and ignores downloadedCount.
    return if (favoriteCount > 0) "$base \u2022 $downloadedCount offline beschikbaar" else base
}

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
    spacing: Dp = 12.dp,
    bottomPadding: Dp = 180.dp,
    modifier: Modifier = Modifier
) {
    // The context is needed for the OfflineStorage lookups below, and the same instance is handed
    // to every row.
    val context = LocalContext.current
    // A track counts as downloaded if its status is DOWNLOADED or if OfflineStorage reports it as
    // stored. Because || short-circuits, storage is queried only when the map does not already say
    // DOWNLOADED. For example, with three favorites, where one is DOWNLOADED in the map and one is
    // absent from the map but stored, the count is 2. This runs for every favorite on each
    // recomposition because nothing is remembered.
    val downloadedCount = items.count {
        downloadStatusMap[it.id] == DownloadStatus.DOWNLOADED || OfflineStorage.isDownloaded(context, it.id)
    }
    // Only the status map is consulted here. A track marked DOWNLOADING that OfflineStorage also
    // reports as stored is counted both here and in downloadedCount.
    val downloadingCount = items.count {
        downloadStatusMap[it.id] == DownloadStatus.DOWNLOADING
    }

    // The gradient is painted on the outer Box, so it fills the whole screen behind both the empty
    // state and the list.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                    colors = listOf(
                        com.example.beatmonkey.crystal.ui.theme.glassBackgroundStart,
                        com.example.beatmonkey.crystal.ui.theme.glassBackgroundEnd
                    )
                )
            )
    ) {
        // The nestedScroll modifier hands scroll deltas from the LazyColumn inside to the caller's
        // connection. statusBarsPadding keeps the header below the status bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            // Header
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A tint of Unspecified draws the drawable in its own colors. The null
                    // contentDescription leaves the icon out of accessibility announcements, since
                    // the text beside it carries the meaning.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_ape_fav_filled),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = androidx.compose.ui.graphics.Color.Unspecified
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "JOUW COLLECTIE",
                        color = com.example.beatmonkey.crystal.ui.theme.crystalCyan,
                        style = MaterialTheme.typography.titleSmall.copy(
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 2.sp
                        )
                    )
                }
                Text(
                    text = "Favorieten",
                    color = androidx.compose.ui.graphics.Color.White,
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontSize = 28.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                )

                Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // While any favorite is downloading, the progress message replaces the
                    // saved/offline subtitle entirely. The subtitle returns only when
                    // downloadingCount drops back to zero.
                    if (downloadingCount > 0) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(12.dp),
                            color = com.example.beatmonkey.crystal.ui.theme.crystalCyan,
                            strokeWidth = 1.5.dp
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "$downloadingCount aan het downloaden voor offline...",
                            color = com.example.beatmonkey.crystal.ui.theme.crystalCyan,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        // items.size is passed as the favorite count, so this subtitle
                        // reflects the list actually shown, not favoriteIds.
                        Text(
                            text = formatRecordBagSubtitle(items.size, downloadedCount),
                            color = com.example.beatmonkey.crystal.ui.theme.glassWhiteMuted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // With no favorites, no LazyColumn is composed, so bottomPadding has no effect and no
            // FavoriteTrackItem is created.
            if (items.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The same 24.dp rounded shape is given to both the shadow and the card, so
                    // the shadow follows the card's corners. The border uses the prism gradient
                    // brush instead of a solid color.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                            .shadow(elevation = 16.dp, shape = RoundedCornerShape(24.dp)),
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.06f)),
                        border = BorderStroke(1.dp, prismBorderGradient)
                    ) {
                        Text(
                            text = "Je verzameling is nog leeg. Start met het sparen van je favoriete krakers!",
                            color = com.example.beatmonkey.crystal.ui.theme.glassWhiteMuted,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(32.dp),
                            lineHeight = 26.sp
                        )
                    }
                }
            } else {
                // nestedScroll hands scroll deltas to the supplied connection before and after the list
                // consumes them, so a parent can react to list scrolling. The list has 16dp of padding
                // around its content and the caller's spacing between cards.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(nestedScrollConnection),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = bottomPadding),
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
                                    if (livesetItem.djName.isNotEmpty()) {
                                        Text(
                                            text = livesetItem.djName,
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
                                            DownloadStatus.ERROR -> {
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
    }
}
