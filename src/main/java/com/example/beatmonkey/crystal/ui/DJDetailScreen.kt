/*
 * Renders a DJ profile screen in Compose. While the data is missing or still loading, it shows a
 * centred spinner with a back button. Once a response is present, it builds a lazy list of header,
 * stats, tags, one row per liveset (or an empty-state message) and an optional bio. A checked
 * image URL and a B2B flag are worked out once per composition and passed to the header and to
 * every row. Two standalone helpers turn a duration in seconds into clock text and strip a leading
 * artist name from a liveset title.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.data.DJDetailResponse
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth

/**
 * DJ-detailscherm.
 * - Tijdens het laden: laadindicator met terugknop
 * - Daarna een lijst met header, statistieken, tags, livesets en (indien aanwezig) bio
 */
@Composable
fun DJDetailScreen(
    response: DJDetailResponse?,
    isLoading: Boolean,
    currentItem: LivesetItem?,
    isPlaying: Boolean,
    favoriteIds: Set<String>,
    onBack: () -> Unit,
    onSelectSet: (LivesetItem) -> Unit,
    onSelectLiveset: (LivesetItem) -> Unit = onSelectSet,
    onTogglePlayPause: () -> Unit,
    onToggleFavorite: (LivesetItem) -> Unit,
    nestedScrollConnection: NestedScrollConnection,
    bottomPadding: Dp = 24.dp,
    modifier: Modifier = Modifier
) {
    val colors = LocalWhiteLabelColors.current

    Box(modifier = modifier.fillMaxSize().background(colors.paper), contentAlignment = Alignment.TopStart) {
        // Both a non-null response and isLoading being false are required, so an earlier response
        // stays hidden behind the spinner while a reload runs. The repeated null check below lets
        // Kotlin smart-cast response to non-null inside the branch.
        val hasData = response != null && !isLoading

        if (hasData && response != null) {
            val imageUrlValue = response.image_url
            val imageUrl = if (imageUrlValue != null
                && imageUrlValue.isNotBlank()
                && !imageUrlValue.contains("spacer.gif")
                && !imageUrlValue.contains("empty.png")
                && imageUrlValue.startsWith("http")) imageUrlValue else null
            val djName = response.dj_name
            // The flag is true when any one marker appears in the name. For example, "Ann & Bo"
            // matches " & ", while "Alexander" does not match " x " because that marker needs a
            // space on each side.
            val isB2B = djName.contains("b2b", ignoreCase = true) ||
                    djName.contains("B2B") ||
                    djName.contains("pres.", ignoreCase = true) ||
                    djName.contains(" x ", ignoreCase = true) ||
                    djName.contains(" & ") ||
                    djName.contains(" vs ", ignoreCase = true) ||
                    djName.contains(" vs. ", ignoreCase = true)

            // Only bottom content padding is applied, so the header starts at the top edge with no
            // status bar inset, unlike the loading layout below.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .nestedScroll(nestedScrollConnection),
                contentPadding = PaddingValues(bottom = bottomPadding) // NIET statusBarsPadding
            ) {
                // HERO HEADER
                item { 
                    DJDetailHeader(
                        imageUrl = imageUrl, 
                        response = response, 
                        colors = colors, 
                        onBack = onBack, 
                        isB2B = isB2B
                    ) 
                }

                // DJ STATISTIEKEN
                item { DJDetailStats(response = response, colors = colors) }

                // DJ REGIONS & TAGS
                item { DJDetailTags(response = response, colors = colors) }

                // LIVESETS
                if (response.livesets.isEmpty()) {
                    // An empty liveset list gets a single message item instead of rows, so the bio
                    // item still follows it.
                    item { NoLivesetsMessage(colors = colors) }
                } else {
                    // Each row is keyed by its liveset id, so ids must be unique within the list,
                    // because LazyColumn rejects duplicate keys. Every row receives the whole list
                    // plus its index rather than a single item.
                    with(DJDetailSetItem(response.livesets, currentItem, favoriteIds, response, imageUrl, colors,
                        onSelectLiveset, onTogglePlayPause, onSelectSet, onToggleFavorite, isPlaying)) { setItems() }
                }

                // DJ BIO
                if (response.bio.isNotBlank()) {
                    // The bio item is added only when the bio holds more than whitespace, so a
                    // blank bio leaves no empty section.
                    item { DJDetailBio(response = response, colors = colors) }
                }
            }
        } else {
            // Laad indicator in crystal stijl
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(44.dp),
                        color = colors.pink,
                        strokeWidth = 3.dp
                    )
                    Spacer(Modifier.height(14.dp))
                    Text("DJ profiel laden...", color = colors.ink2, style = WLType.body)
                }
                
                // Terugknop tijdens laden
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 16.dp, top = 16.dp)
                        .size(42.dp),
                    shape = CircleShape,
                    color = colors.card,
                    border = BorderStroke(1.2.dp, colors.chipBorder)
                ) {
                    // The back button is also available during loading, so the user can leave
                    // before any data arrives.
                    IconButton(onClick = onBack) { BackIcon(colors) }
                }
            }
        }
    }
}

// ── Duur in seconden naar UU:MM:SS of MM:SS formatteren ──
internal fun formatSeconds(totalSecs: Int): String {
    // Tracing 3725 gives h=1, m=2, s=5 and the result "01:02:05". Tracing 125 gives h=0, so the
    // hour field is dropped and the result is "02:05".
    val h = totalSecs / 3600
    val m = (totalSecs % 3600) / 60
    val s = totalSecs % 60
    return if (h > 0) String.format("%02d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
}

// ── Artiestnaam en scheidingstekens aan het begin van een livesettitel verwijderen ──
fun formatLivesetDisplayTitle(title: String?, currentArtist: String?): String {
    // A null title yields an empty string, and a blank title is returned exactly as given.
    if (title.isNullOrBlank()) return title ?: ""
    if (currentArtist.isNullOrBlank()) return title
    
    val trimmedTitle = title.trim()
    val trimmedArtist = currentArtist.trim()
    if (trimmedArtist.isEmpty()) return title
    
    // Controleer of de titel begint met de artiest (hoofdletterongevoelig)
    if (trimmedTitle.startsWith(trimmedArtist, ignoreCase = true)) {
        // Controleer of de artiestnaam niet slechts het begin van een langer woord is
        val isWordBoundary = trimmedTitle.length == trimmedArtist.length || 
            !trimmedTitle[trimmedArtist.length].isLetterOrDigit()
            
        // The artist must end at a non-alphanumeric character or at the end of the title. With
        // artist "DJ Ann", the title "DJ Anna Live" continues with 'a', so it is returned
        // unchanged.
        if (!isWordBoundary) return title
        
        // Verwijder de artiestnaam en eventuele scheidingstekens
        var remainingName = trimmedTitle.substring(trimmedArtist.length).trim()
        val separators = setOf('-', '–', '—', ':', '|', '@', '•', '/', ',', '~')
        
        // Verwijder voorloopscheidingstekens en witruimte
        while (remainingName.isNotEmpty() && (remainingName.first() in separators || remainingName.first().isWhitespace())) {
            // Separators and whitespace are dropped one at a time until something else appears. So
            // "Artist - : Set" leaves "- : Set" after removing the artist, and then just "Set".
            remainingName = remainingName.drop(1).trimStart()
        }
        
        // If nothing is left after stripping, as with a title made only of the artist and
        // separators, the original title is kept instead of an empty string.
        if (remainingName.isNotBlank()) {
            return remainingName
        }
    }
    
    // When no artist prefix matches, the original untrimmed title is returned, keeping any
    // surrounding whitespace.
    return title
}

// The DJ's figures under the header: number of sets and their total playing time.
@Composable
internal fun DJDetailStats(response: DJDetailResponse, colors: WhiteLabelColors) {
    val totalSeconds = response.livesets.sumOf { it.duration }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Column {
            Text("${response.livesets.size}", style = WLType.sectionHeader, color = colors.ink)
            Text("SETS", style = WLType.kicker, color = colors.ink3)
        }
        if (totalSeconds > 0) Column {
            Text(formatSeconds(totalSeconds), style = WLType.sectionHeader, color = colors.ink)
            Text("SPEELTIJD", style = WLType.kicker, color = colors.ink3)
        }
    }
}

// Genres and known events as one line of tags; nothing is drawn when the DJ has none.
@Composable
internal fun DJDetailTags(response: DJDetailResponse, colors: WhiteLabelColors) {
    val tags = listOf(response.genres, response.additional_genres, response.known_events)
        .flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (tags.isEmpty()) return
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = WL.screenPadding, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        tags.forEach { tag ->
            Surface(shape = RoundedCornerShape(8.dp), color = colors.card, border = BorderStroke(1.dp, colors.chipBorder)) {
                Text(tag, style = WLType.small, color = colors.ink, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
            }
        }
    }
}

@Composable
internal fun NoLivesetsMessage(colors: WhiteLabelColors) {
    Text(
        "Nog geen sets van deze DJ.",
        style = WLType.body,
        color = colors.ink2,
        modifier = Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding, vertical = 24.dp),
    )
}

@Composable
internal fun BackIcon(colors: WhiteLabelColors) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Terug", tint = colors.ink)
}

@Composable
internal fun FavoriteIconContent(isFav: Boolean, isCurrent: Boolean, colors: WhiteLabelColors) {
    Icon(
        if (isFav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        contentDescription = if (isFav) "Verwijder uit favorieten" else "Voeg toe aan favorieten",
        tint = if (isFav) colors.pink else if (isCurrent) colors.onInk else colors.ink2,
    )
}
