/*
 * Renders the favorites screen: a header with a title and a status line, then either an
 * empty-state card or a lazy list of favorite tracks. The downloaded and downloading counts are
 * recomputed on every recomposition from downloadStatuses and OfflineStorage. The status line
 * shows either a progress message or the subtitle built by formatRecordBagSubtitle. Each list row
 * is a FavoriteTrackItem that receives the playback state, favorite ids, statuses, context and
 * callbacks unchanged, so the screen keeps no state of its own.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.OfflineStorage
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

/**
 * downloadStatuses defaults to an empty map, and then the downloaded count depends only on
 * OfflineStorage. bottomPadding is added after the last list row and defaults to 180.dp.
 */
@Composable
fun CrystalFavoritesScreen(
    favoriteTracks: List<LivesetItem>,
    favoriteIds: Set<String>,
    downloadStatuses: Map<String, DownloadStatus> = emptyMap(),
    currentItem: LivesetItem?,
    isPlaying: Boolean,
    onSelectSet: (LivesetItem) -> Unit,
    onTogglePlayPause: () -> Unit,
    onToggleFavorite: (LivesetItem) -> Unit,
    onDownload: (LivesetItem) -> Unit = {},
    nestedScrollConnection: NestedScrollConnection,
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
    val downloadedCount = favoriteTracks.count {
        downloadStatuses[it.id] == DownloadStatus.DOWNLOADED || OfflineStorage.isDownloaded(context, it.id)
    }
    // Only the status map is consulted here. A track marked DOWNLOADING that OfflineStorage also
    // reports as stored is counted both here and in downloadedCount.
    val downloadingCount = favoriteTracks.count {
        downloadStatuses[it.id] == DownloadStatus.DOWNLOADING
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
                .nestedScroll(nestedScrollConnection)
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
                        // favoriteTracks.size is passed as the favorite count, so this subtitle
                        // reflects the list actually shown, not favoriteIds.
                        Text(
                            text = formatRecordBagSubtitle(favoriteTracks.size, downloadedCount),
                            color = com.example.beatmonkey.crystal.ui.theme.glassWhiteMuted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // With no favorites, no LazyColumn is composed, so bottomPadding has no effect and no
            // FavoriteTrackItem is created.
            if (favoriteTracks.isEmpty()) {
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
                // The bottom content padding lets the last row scroll up by bottomPadding past the
                // bottom edge of the list. Rows are spaced 12.dp apart, with no extra space before
                // the first row or after the last.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 24.dp, 
                        top = 8.dp, 
                        end = 24.dp, 
                        bottom = bottomPadding
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying rows by id keeps each row's composition state attached to its track
                    // when favorites are added, removed or reordered. Ids must be unique within
                    // favoriteTracks, because LazyColumn rejects duplicate keys.
                    items(favoriteTracks, key = { it.id }) { item ->
                        FavoriteTrackItem(
                            item = item,
                            currentItem = currentItem,
                            favoriteIds = favoriteIds,
                            downloadStatuses = downloadStatuses,
                            context = context,
                            isPlaying = isPlaying,
                            onTogglePlayPause = onTogglePlayPause,
                            onSelectSet = onSelectSet,
                            onToggleFavorite = onToggleFavorite,
                            onDownload = onDownload
                        )
                    }
                }
            }
        }
    }
}
