/*
 * Small pieces of the Dig home: section headers with an action link, the filter chips above the
 * crate, the round DJ portraits, the resume and spotlight cards, the festival and unsorted crate
 * fronts, and the jump that puts a filter on the crate and scrolls to it.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import coil.ImageLoader
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.SpotlightItem
import com.example.beatmonkey.crystal.ui.FestivalGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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

/**
 * Builds the row that heads each Dig section: the title takes all spare width through weight(1f),
 * which pushes the optional action link to the right edge.
 */
@Composable
fun DigSectionHeader(
    title: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val colors = LocalWhiteLabelColors.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), color = colors.ink, style = WLType.sectionHeader)
        // A null, empty or whitespace-only actionLabel hides the link. An onAction given without a
        // label therefore shows nothing, and a label without onAction shows a link whose click
        // does nothing because it falls back to an empty lambda.
        if (!actionLabel.isNullOrBlank()) {
            // The clip comes before clickable so the ripple keeps the 8dp rounded corners. The
            // padding comes after clickable, so the 6dp margin around the text is part of the
            // touch area.
            Text(
                actionLabel,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onAction ?: {}).padding(6.dp),
                color = colors.pinkText,
                style = WLType.kicker,
            )
        }
    }
}

/**
 * text and active are aliases that default to label and selected. Only text and active are used
 * when drawing, so DigChip(label = "A", text = "B") shows "B", and an explicit active overrides
 * selected.
 */
@Composable
fun DigChip(
    label: String = "",
    selected: Boolean = false,
    onClick: () -> Unit,
    text: String = label,
    active: Boolean = selected,
    maxLines: Int = 1,
) {
    val colors = LocalWhiteLabelColors.current
    // Active chips invert to an ink fill with onInk text, and inactive chips are transparent with
    // ink text. The border is drawn in both states. The clip runs before background so the fill
    // follows the 16dp corners.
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
        maxLines = maxLines,
    )
}

/**
 * A fixed 84dp width keeps every portrait in a row the same size. Long names wrap to two lines and
 * then end in an ellipsis.
 */
@Composable
fun DjPortraitItem(dj: DJSummary, onClick: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    Column(
        Modifier.width(84.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The circle clip on the Box also crops the loaded image. The paper2 background shows
        // behind the initial and while an image is missing.
        Box(Modifier.size(72.dp).clip(CircleShape).background(colors.paper2), contentAlignment = Alignment.Center) {
            // A blank image_url falls back to the uppercased first letter of the name. An empty
            // name gives an empty initial, because take(1) on an empty string returns an empty
            // string.
            if (dj.image_url.isNotBlank()) {
                AsyncImage(model = dj.image_url, contentDescription = dj.dj_name, contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp))
            } else {
                Text(dj.dj_name.take(1).uppercase(), color = colors.ink, style = WLType.sectionHeader)
            }
        }
        Text(dj.dj_name, color = colors.ink, style = WLType.small, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
    }
}

/** LazyColumn index of the crate: after the top bar, the turntable (when shown) and the spotlight. */
internal fun digCrateItemIndex(resumeItems: List<ResumeCardItem>): Int = if (resumeItems.isEmpty()) 2 else 3

/**
 * Puts [filter] on the crate and scrolls Dig to it. Surprise draws a new shuffle; any other
 * filter starts from seed 0.
 */
internal fun jumpToCrateWithFilter(
    scope: CoroutineScope,
    activeFilter: MutableState<DigCrateFilter>,
    surpriseSeed: MutableIntState,
    resumeItems: List<ResumeCardItem>,
    listState: LazyListState,
    filter: DigCrateFilter,
) {
    // The filter is set before the scroll is launched, so the crate already holds the new filter
    // when the list reaches it.
    activeFilter.value = filter
    // For example, tapping Surprise twice starting from seed 0 gives seeds 1 and then 2, so a
    // repeated tap still reshuffles. Picking any other filter afterwards puts the seed back to 0.
    if (filter is DigCrateFilter.Surprise) surpriseSeed.intValue += 1 else surpriseSeed.intValue = 0
    // animateScrollToItem suspends, so it runs in the given scope. The target is index 2 when
    // there are no resume items and index 3 when there are.
    scope.launch { listState.animateScrollToItem(digCrateItemIndex(resumeItems)) }
}

/**
 * Builds a 300dp resume card. A tap on the card and a tap on its play/pause button go to separate
 * callbacks, and the card click carries an accessibility label from the resume prefix string.
 */
@Composable
internal fun ResumeCard(item: ResumeCardItem, onCardClick: () -> Unit, onPlayPauseClick: () -> Unit, vinylAlbumId: String) {
    val colors = LocalWhiteLabelColors.current
    Row(
        Modifier.width(300.dp).clip(RoundedCornerShape(14.dp)).background(colors.card).clickable(onClickLabel = stringResource(R.string.wl_dig_resume_prefix), onClick = onCardClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VinylPlateDisc(vinylAlbumId = vinylAlbumId, modifier = Modifier.size(56.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.set.djName, color = colors.ink, style = WLType.bodyBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When currentTrackLabel is null, the set title is shown in its place.
            Text(item.currentTrackLabel ?: item.set.title, color = colors.ink2, style = WLType.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            // progress is passed as a lambda, so the indicator reads item.progress itself each
            // time it needs the value.
            LinearProgressIndicator(progress = { item.progress }, modifier = Modifier.fillMaxWidth(), color = colors.pink, trackColor = colors.paper2)
            Text(stringResource(R.string.wl_dig_min_left, item.remainingMinutes), color = colors.ink2, style = WLType.small)
        }
        IconButton(onClick = onPlayPauseClick) {
            // Pause shows only when this card's set is the active one and is playing. A card for
            // any other set shows Play even while something else plays.
            Icon(if (item.isActiveSet && item.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = colors.ink)
        }
    }
}

/**
 * The caller's modifier comes first in the chain, so its padding or offsets sit outside the
 * rounded ink background and the clickable area.
 */
@Composable
internal fun WhiteLabelSpotlightCard(spotlight: SpotlightItem, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalWhiteLabelColors.current
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.ink).clickable(onClick = onClick).padding(16.dp),
    ) {
        Text(stringResource(R.string.wl_dig_spotlight_kicker), color = colors.onInk, style = WLType.kicker)
        // A null spotlight title renders as an empty line rather than being left out.
        Text(spotlight.title.orEmpty(), color = colors.onInk, style = WLType.sectionHeader)
        Text(stringResource(R.string.wl_dig_spotlight_action_default), color = colors.pink, style = WLType.bodyBold)
    }
}

/**
 * Builds a 140dp festival card that loads the logo through the caller's ImageLoader. When logoUrl
 * is null or blank it shows the first two letters of the name instead, uppercased.
 */
@Composable
internal fun FestivalCrateFrontCard(festival: FestivalGroup, imageLoader: ImageLoader, onClick: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    Column(
        Modifier.width(140.dp).clip(RoundedCornerShape(12.dp)).background(colors.card).clickable(onClick = onClick).padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
            if (!festival.logoUrl.isNullOrBlank()) AsyncImage(model = festival.logoUrl, contentDescription = festival.name, imageLoader = imageLoader, modifier = Modifier.size(72.dp))
            else Text(festival.name.take(2).uppercase(), color = colors.ink, style = WLType.hero)
        }
        Text(festival.name, color = colors.ink, style = WLType.bodyBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The album count is passed twice: the first picks the plural form, and the second fills
        // the number into the string. For example, one album selects the singular form with "1"
        // inserted.
        Text(pluralStringResource(R.plurals.wl_dig_sets_count, festival.albums.size, festival.albums.size), color = colors.ink2, style = WLType.timecode)
    }
}

/**
 * Unlike the festival card, the count here is shown as a bare number, with no plural wording.
 */
@Composable
internal fun UnsortedCrateFrontCard(unsortedCount: Int, onClick: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    Column(
        Modifier.width(140.dp).clip(RoundedCornerShape(12.dp)).background(colors.paper2).clickable(onClick = onClick).padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("?", color = colors.ink, style = WLType.hero)
        Text(stringResource(R.string.wl_dig_chip_unsorted_plain), color = colors.ink, style = WLType.bodyBold)
        Text("$unsortedCount", color = colors.ink2, style = WLType.timecode)
    }
}

/**
 * The placeholder is WL.sleeveSize tall, so an empty or loading crate keeps the crate's height.
 * loading = true shows the loading text; otherwise it shows the empty-crate text.
 */
@Composable
internal fun EmptyCratePlaceholder(loading: Boolean = false) {
    val colors = LocalWhiteLabelColors.current
    Box(Modifier.fillMaxWidth().height(WL.sleeveSize).padding(WL.screenPadding), contentAlignment = Alignment.Center) {
        Text(stringResource(if (loading) R.string.wl_dig_loading else R.string.wl_dig_crate_empty), color = colors.ink2, style = WLType.body)
    }
}
