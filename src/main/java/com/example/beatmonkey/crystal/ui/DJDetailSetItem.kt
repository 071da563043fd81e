/*
 * Renders a DJ's livesets as rounded cards inside a lazy list, turning each DJLiveset into the
 * LivesetItem that the player callbacks expect. The constructor takes the shared state once: the
 * playing set, the favorite ids, the global isPlaying flag and the DJ detail. Every row reads that
 * state to pick its highlight and favorite look. Tapping a card calls onOpenSet, while
 * DJLivesetRow gets its own row, play/pause and favorite handlers.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.data.DJDetailResponse
import com.example.beatmonkey.crystal.data.DJLiveset
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/**
 * Holds the list data and callbacks so setItems can be called as an extension inside a
 * LazyColumn's content block.
 */
class DJDetailSetItem(
    val items: List<DJLiveset>,
    private val currentPlayingSet: LivesetItem?,
    private val favoriteIds: Set<String>,
    private val djDetail: DJDetailResponse,
    private val validImageUrl: String?, // For thumbnail
    private val colors: WhiteLabelColors,
    val onOpenSet: (LivesetItem) -> Unit,
    val onTogglePlayPause: () -> Unit,
    val onSelectSet: (LivesetItem) -> Unit,
    val onToggleFavorite: (LivesetItem) -> Unit,
    val isPlaying: Boolean
) {

    // Adds one card per liveset of the DJ to the lazy list
    fun LazyListScope.setItems() {
        items(items) { item ->
            val isCurrentSet = currentPlayingSet?.id == item.id
            // Favorites are matched by liveset id, so an empty set marks no card as favorite.
            val isFavorite = favoriteIds.contains(item.id)

            // Keyed on item, djDetail and validImageUrl, so the LivesetItem is rebuilt only when
            // one of these changes. Keeping the same instance also keeps the remembered click
            // lambdas below from being recreated on every recomposition.
            val playerSet = remember(item, djDetail, validImageUrl) {
                // event_name reuses the set title and genre is left empty. A null image URL
                // becomes an empty thumbnail, and the audio URL is a "stream" request built from
                // the liveset id.
                LivesetItem(
                    id = item.id,
                    title = item.title,
                    djName = djDetail.dj_name,
                    festivalName = "",
                    year = "",
                    durationSeconds = item.duration.toLong(),
                    coverUrl = validImageUrl ?: "",
                    audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to item.id)),
                    youtubeUrl = item.youtubeUrl
                )
            }

            val cardShape = RoundedCornerShape(14.dp)
            val cardBg = if (isCurrentSet) colors.ink else colors.card
            // The current set uses ink for both fill and border, so its border blends into the
            // card. Other cards get a 1.2 dp chip border at 35% alpha.
            val cardBorder = BorderStroke(1.2.dp, if (isCurrentSet) colors.ink else colors.chipBorder.copy(alpha = 0.35f))

            // The clip comes before clickable so the press ripple stays inside the 14 dp rounded
            // corners.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = WL.screenPadding, vertical = 5.dp)
                    .clip(cardShape)
                    .clickable(onClick = remember(onOpenSet, playerSet) {
                        { onOpenSet(playerSet) }
                    }),
                shape = cardShape,
                color = cardBg,
                border = cardBorder
            ) {
                // The same shared isPlaying flag goes to every row, and isCurrentSet tells each
                // row whether it is the set being played.
                DJLivesetRow(
                    livesetItem = playerSet,
                    liveset = item,
                    djDetail = djDetail,
                    isFav = isFavorite,
                    isCurrent = isCurrentSet,
                    isPlaying = isPlaying,
                    colors = colors,
                    onTogglePlayPause = onTogglePlayPause,
                    onSelectSet = onSelectSet,
                    onToggleFavorite = onToggleFavorite,
                )
            }
        }
    }
}
