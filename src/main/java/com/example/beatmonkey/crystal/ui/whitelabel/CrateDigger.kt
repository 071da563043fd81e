/*
 * Merges two album lists into a numbered crate catalogue and renders it as a draggable 3‑D stack
 * of record sleeves. buildDigCrateCatalog joins the lists, numbers the records by position and
 * derives the event, year and duration labels through the small string helpers. filterCrateItems
 * narrows the catalogue by chip using the same keyword rules. CrateDigger keeps one Animatable
 * float as the fractional front position: drag gestures and spring settles write it, and every
 * sleeve transform, the counter and the tap targets read it. Sleeve picks a photo, print or
 * white‑label face for each item and falls back when the cover fails to load.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeAlbum
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelPalettes
import com.example.beatmonkey.crystal.ui.theme.stamp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/*
 * Boiler‑Room style "crate" sleeve stack for the Dig tab — the `CrateDigger` /
 * `Sleeve` composable set. Fully vectorised via Compose `graphicsLayer`: no
 * pre‑rendered images.
 *
 * A single [Animatable] drives both the continuous finger‑drag and the snap‑to‑
 * index landing.
 *
 *  - `graphicsLayer.cameraDistance = 12 * density` gives the 3‑D flip —
 *    without it the rotationX axis renders flat.
 *  - Each visible sleeve's `zIndex` is set explicitly so the front card draws
 *    above the ones behind it, and the crate front draws above all sleeves.
 */

/** Keyword rules that map an album title to a canonical festival name. */
private val KNOWN_FESTIVAL_RULES = listOf(
    FestivalKeywordRule("Tomorrowland", "Tomorrowland"),
    FestivalKeywordRule("Electric Daisy Carnival", "EDC"),
    FestivalKeywordRule("EDC", "EDC", true),
    FestivalKeywordRule("Coachella", "Coachella"),
    FestivalKeywordRule("Ultra", "Ultra"),
    FestivalKeywordRule("Awakenings", "Awakenings"),
    FestivalKeywordRule("Creamfields", "Creamfields"),
    FestivalKeywordRule("Untold", "Untold"),
    FestivalKeywordRule("Defqon", "Defqon.1"),
    FestivalKeywordRule("Parookaville", "Parookaville"),
    FestivalKeywordRule("Lollapalooza", "Lollapalooza"),
    FestivalKeywordRule("Sonar", "Sónar", true),
    FestivalKeywordRule("Sónar", "Sónar", true),
    FestivalKeywordRule("Time Warp", "Time Warp"),
    FestivalKeywordRule("Mysteryland", "Mysteryland"),
    FestivalKeywordRule("Paaspop", "Paaspop"),
    FestivalKeywordRule("Sensation", "Sensation"),
    FestivalKeywordRule("Day Trip", "Day Trip"),
    FestivalKeywordRule("Daytrip", "Day Trip"),
    FestivalKeywordRule("Seismic", "Seismic Dance Event"),
    FestivalKeywordRule("Loveland", "Loveland"),
    FestivalKeywordRule("ANTS", "ANTS", true),
    FestivalKeywordRule("Pacha", "Pacha"),
    FestivalKeywordRule("CRSSD", "CRSSD Festival", true),
    FestivalKeywordRule("Electric Forest", "Electric Forest"),
    FestivalKeywordRule("World DJ Festival", "World DJ Festival"),
    FestivalKeywordRule("Sunburn", "Sunburn"),
    FestivalKeywordRule("Bonnaroo", "Bonnaroo"),
    FestivalKeywordRule("elrow", "elrow"),
    FestivalKeywordRule("Cercle", "Cercle"),
    FestivalKeywordRule("ADE", "ADE", true),
    FestivalKeywordRule("1001Tracklists", "ADE"),
    FestivalKeywordRule("LIEF", "LIEF Festival", true),
    FestivalKeywordRule("Anjunadeep", "Anjunadeep"),
)

/**
 * Prüft, ob [albumName] in der Whitelist [KNOWN_FESTIVAL_RULES] steht und liefert
 * in dem Fall das kanonische Festival (z.B. "Untold"). Reine String-Logik, Kein
 * Compose-Abhängigkeit — direkt auf dem Rohdaten-String des Crates aufrufbar.
 */
fun matchKnownFestivalOrNull(albumName: String): String? {
    // Trimming first means a blank or whitespace‑only title returns null without testing any rule.
    val trimmed = albumName.trim()
    if (trimmed.isEmpty()) return null
    // Rules are tried in list order and the first whose matches accepts the title wins, so the
    // order of KNOWN_FESTIVAL_RULES decides the result when several keywords fit one title.
    for (rule in KNOWN_FESTIVAL_RULES) {
        if (rule.matches(trimmed)) return rule.canonical
    }
    return null
}

/**
 * Combines an event / festival name with its year for the sleeve footer
 * (e.g. "Tomorrowland · 2024"). Both sides are trimmed; the year is skipped
 * when it is blank or the event already contains it, and returned alone when
 * the event is blank.
 */
fun formatEventWithYear(event: String, year: String): String {
    val trimmedEvent = event.trim()
    val trimmedYear = year.trim()
    return when {
        trimmedEvent.isEmpty() -> trimmedYear
        // The year check is a plain substring test, so the year's digits appearing anywhere in the
        // event text, even inside a longer number, suppress the suffix.
        trimmedYear.isNotEmpty() && !trimmedEvent.contains(trimmedYear) -> "$trimmedEvent · $trimmedYear"
        else -> trimmedEvent
    }
}

/**
 * Simple catalogue number derived from position. Index 0 is the newest record
 * and gets the highest number; the oldest record is BM-0001.
 */
fun deriveCatalogueNumber(indexFromNewest: Int, totalCount: Int): String =
    "BM-%04d".format((totalCount - indexFromNewest).coerceAtLeast(1))

/**
 * Captures a standalone four‑digit value from 2010 through 2039; the word boundaries stop it from
 * matching inside a longer run of digits.
 */
private val YEAR_REGEX = Regex("""\b(20[1-3]\d)\b""")

/**
 * Pull the year label shown on the sleeve. Prefers the structured `year` field
 * when it is after 1990; falls back to a year mentioned in the title.
 */
fun extractYearLabel(year: Int?, title: String): String =
    when {
        // A null year, or one of 1990 or below, falls through to the title scan. Only the first
        // regex match is used, and no match gives an empty label, which formatEventWithYear then
        // leaves out.
        year != null && year > 1990 -> year.toString()
        else -> YEAR_REGEX.find(title)?.groupValues?.getOrNull(1) ?: ""
    }

/**
 * Formats a length in seconds as hours plus zero‑padded minutes, or as minutes alone under an
 * hour. Leftover seconds are truncated, so 3725 s becomes 62 minutes and "1h 02m"; zero or
 * negative input gives an empty label.
 */
fun formatCrateDuration(durationSeconds: Long): String {
    if (durationSeconds <= 0L) return ""
    // coerceAtLeast(1) keeps a set shorter than a minute from showing "0m": 30 s becomes "1m".
    val totalMinutes = (durationSeconds / 60).coerceAtLeast(1)
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return when {
        hours > 0 -> "%dh %02dm".format(hours, minutes)
        else -> "${minutes}m"
    }
}

/**
 * Build the diggable crate from whatever source data is currently loaded.
 */
fun buildDigCrateCatalog(
    recentAlbums: List<NavidromeAlbum>,
    discoverAlbums: List<Album>,
): List<CrateItem> {
    // These maps are for lookup by id only; associateBy keeps the last entry for a repeated id,
    // while the ordered set below keeps an id's first position.
    val byId = discoverAlbums.associateBy { it.id }
    val recentById = recentAlbums.associateBy { it.id }

    // Union of ids — recent first.
    val ids = LinkedHashSet<String>()
    // LinkedHashSet keeps insertion order and drops duplicates, so an album in both lists appears
    // once, at its position in the recent list.
    recentAlbums.forEach { ids.add(it.id) }
    discoverAlbums.forEach { ids.add(it.id) }
    if (ids.isEmpty()) return emptyList()

    val total = ids.size
    // The catalogue number comes from the position in this union. With 5 ids, the first gets
    // BM-0005 and the last BM-0001.
    return ids.mapIndexed { index, id ->
        val nav = recentById[id]
        val lidarr = byId[id]
        // The title falls back from the recent name to the discover name to the discover title.
        // "Studio" is the last resort, and Sleeve's white face later swaps it for its home‑studio
        // label.
        val title = nav?.name?.takeIf { it.isNotBlank() }
            ?: lidarr?.name?.takeIf { it.isNotBlank() }
            ?: lidarr?.title?.takeIf { it.isNotBlank() }
            ?: "Studio"
        val dj = nav?.artist?.takeIf { it.isNotBlank() }
            ?: lidarr?.artist?.takeIf { it.isNotBlank() }
            ?: "Unknown DJ"
        // Festival detection runs on the chosen title; when no rule matches, the title itself
        // becomes the event.
        val festival = matchKnownFestivalOrNull(title)
        // A cover path in either source is enough. The artwork URL is then built from the id
        // alone, not from those paths.
        val hasArtwork = !nav?.coverArtPath.isNullOrBlank() || !lidarr?.coverArt.isNullOrBlank()
        // The recent entry's year is used only when it is non‑null; otherwise the discover year is
        // passed on. Duration comes only from the discover entry, and a missing one becomes 0 and
        // therefore an empty label.
        CrateItem(
            id = id,
            catNo = deriveCatalogueNumber(index, total),
            dj = dj,
            event = festival ?: title,
            year = extractYearLabel(nav?.year ?: lidarr?.year, title),
            durationLabel = formatCrateDuration((lidarr?.duration ?: 0).toLong()),
            artworkUrl = if (hasArtwork) "https://media.crate.example/api/navidrome/cover/$id" else null,
            festival = festival,
            rawTitle = title,
        )
    }
}

/**
 * Apply the chosen filter chip to the base catalogue. Festival filtering keeps
 * items whose festival equals the chip's name, else items whose event or raw
 * title matches a known rule for that festival — or, when no rule exists,
 * contains the chip's name.
 */
fun filterCrateItems(catalog: List<CrateItem>, filter: DigCrateFilter): List<CrateItem> =
    when (filter) {
        // NewIn returns the catalogue unchanged, in its merged order.
        DigCrateFilter.NewIn, DigCrateFilter.All, DigCrateFilter.Surprise -> catalog
        DigCrateFilter.Unsorted -> catalog.filter { it.isUnsorted }
        is DigCrateFilter.Festival -> {
            // Only rules whose canonical name equals the chip are kept, so one chip can try
            // several keywords that map to the same festival.
            val rules = KNOWN_FESTIVAL_RULES.filter { it.canonical.equals(filter.name, ignoreCase = true) }
            catalog.filter {
                // An exact festival match short‑circuits. Otherwise both event and raw title are
                // tested, because the event may hold the canonical name while only the raw title
                // holds the keyword. Without any rule, the test falls back to a case‑insensitive
                // substring search.
                it.festival.equals(filter.name, ignoreCase = true) ||
                    if (rules.isNotEmpty()) rules.any { r -> r.matches(it.event) || r.matches(it.rawTitle) }
                    else it.event.contains(filter.name, ignoreCase = true) ||
                        it.rawTitle.contains(filter.name, ignoreCase = true)
            }
        }
    }

/**
 * True when a crate item is the set currently playing. Matches either by id or
 * by DJ plus the set's festival name or title against the item's raw title.
 */
fun isCrateItemCurrentlyPlaying(item: CrateItem, currentPlayingSet: LivesetItem?): Boolean {
    // With no set playing, no item can match.
    val live = currentPlayingSet ?: return false
    // Because && binds tighter than ||, this reads as: the same id, or the same DJ together with
    // the set's festival name or title equal to the raw title, all compared ignoring case.
    return live.id == item.id ||
        live.djName.equals(item.dj, ignoreCase = true) &&
        (live.festivalName.equals(item.rawTitle, ignoreCase = true) ||
            live.title.equals(item.rawTitle, ignoreCase = true))
}

/**
 * Boiler‑Room style "sort by hand" sleeve stack. Pure pointer‑input drag
 * (no second‑layer scroll), velocity‑driven settle, vectorised 3‑D sleeves.
 */
@Composable
fun CrateDigger(
    items: List<CrateItem>,
    crateName: String,
    onOpen: (CrateItem) -> Unit,
    modifier: Modifier = Modifier,
    /** Record index the crate should open on. */
    initialIndex: Int = 0,
    /** Fired whenever the front (top) record changes, and once on first composition. */
    onIndexChange: (Int) -> Unit = {},
) {
    // An empty list renders nothing. This also keeps lastIndex from being -1 in the coerceIn calls
    // below, which would throw because the minimum would exceed the maximum.
    if (items.isEmpty()) return

    val colors = LocalWhiteLabelColors.current
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the long‑lived pointer coroutine and the effect call the latest
    // callbacks without restarting when the caller passes new lambdas.
    val currentOnOpen by rememberUpdatedState(onOpen)
    val currentOnIndexChange by rememberUpdatedState(onIndexChange)

    // Continuous front‑card position driven by Animatable springs. Range is
    // [0, items.lastIndex]. Clamp the initial index so a stale value surviving
    // a catalogue change (e.g. 50 → 22) never crashes the crate.
    val ctr = remember(items) {
        // Keyed on items, so a new list rebuilds the Animatable at the clamped initialIndex.
        // Changing only initialIndex with the same list does not move the crate.
        Animatable(initialIndex.coerceIn(0, items.lastIndex).toFloat())
    }

    // Front index = nearest whole record. derivedStateOf so we only notify when
    // the integer changes, not on every sub‑pixel of the spring.
    val front by remember(items) { derivedStateOf { ctr.value.roundToInt().coerceIn(0, items.lastIndex) } }
    // Seeded with the starting front, so the first effect run reports the index without a haptic
    // tick.
    var lastHapticFront by remember(items) { mutableStateOf(front) }
    // Tick and report whenever the front record changes.
    LaunchedEffect(items, front) {
        // Only a real change since the last tick vibrates. Relaunching the effect with the same
        // index stays silent.
        if (front != lastHapticFront) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            lastHapticFront = front
        }
        // Runs on every effect launch, including first composition and any new items list, even
        // when the index value is unchanged.
        currentOnIndexChange(front)
    }

    val caseBase = colors.booth2
    // In light themes the gradient ends on a fixed colour instead of the booth shade.
    val gradientStart = if (colors.isDark) caseBase else Color(0xFFD9D1C2)

    // Pixel values for the gesture math.
    val perItemPx = with(density) { DRAG_PER_ITEM.toPx() }
    // Must equal the 12dp rise per record in the sleeve graphicsLayer below, or taps on peeking
    // sleeves would map to the wrong record.
    val peekStepPx = with(density) { 12.dp.toPx() }
    val stackTopPx = with(density) { STACK_TOP.toPx() }
    val frontHeightPx = with(density) { CRATE_FRONT_HEIGHT.toPx() }
    val sleevePx = with(density) { WL.sleeveSize.toPx() }

    val prevLabel = stringResource(R.string.wl_dig_crate_prev_cd)
    val nextLabel = stringResource(R.string.wl_dig_crate_next_cd)
    val kickerText = stringResource(R.string.wl_dig_crate_kicker)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(384.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.verticalGradient(
                colors = listOf(colors.paper2, gradientStart),
            ))
            .pointerInput(items) {
                // Each loop pass handles one gesture from first down to last up. Because
                // pointerInput is keyed on items, the detector restarts when the list changes.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Stop any in-flight settle animation and anchor the drag at
                    // the position the crate had when the finger went down.
                    scope.launch { ctr.stop() }
                    // Every drag frame positions the crate relative to this finger‑down value
                    // rather than adding up deltas, so skipped frames cause no drift.
                    val anchor = ctr.value
                    // Seeding the tracker with the down position gives even a quick flick at least
                    // two samples.
                    val tracker = VelocityTracker()
                    tracker.addPosition(down.uptimeMillis, down.position)
                    var moved = false

                    drag(down.id) { change ->
                        tracker.addPosition(change.uptimeMillis, change.position)
                        val dx = change.position.x - down.position.x
                        // Once the finger passes touch slop, the gesture counts as a drag and the
                        // tap handling below is skipped, even if the finger comes back.
                        if (abs(dx) > viewConfiguration.touchSlop) moved = true
                        // Dragging right raises the position. With perItemPx 180 (90dp at density
                        // 2), a 360px drag from anchor 3 sets 5. The value is not clamped here and
                        // can run past either end; front and the visible range clamp it, and the
                        // settle brings it back inside.
                        scope.launch { ctr.snapTo(anchor + dx / perItemPx) }
                        change.consume()
                    }

                    // Finger lifted: velocity decides where the crate comes to rest —
                    // a hard swipe lands further along the stack, a gentle drag just
                    // settles to the nearest record.
                    val velocity = tracker.calculateVelocity().x
                    val target = computeCrateFlingTarget(ctr.value, velocity, perItemPx, items.lastIndex)
                    // The settle is launched after every gesture, taps included, so a tap also
                    // rounds a fractional position to a whole record. Starting another animation
                    // or stop on ctr cancels it.
                    scope.launch {
                        ctr.animateTo(target.toFloat(), spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 200f))
                    }

                    // Taps (no meaningful drag): front → open it,
                    // peek‑out sleeve above the stack → jump the crate to it.
                    if (!moved) {
                        // The tap is resolved with the down position against front as it stands at
                        // release, using the stack geometry in pixels.
                        when (val action = resolveCrateTapAction(
                            tapX = down.position.x,
                            tapY = down.position.y,
                            containerWidthPx = size.width.toFloat(),
                            containerHeightPx = size.height.toFloat(),
                            sleeveSizePx = sleevePx,
                            stackTopPx = stackTopPx,
                            crateFrontHeightPx = frontHeightPx,
                            stepPx = peekStepPx,
                            frontIndex = front,
                            itemCount = items.size,
                        )) {
                            CrateTapAction.None -> Unit
                            CrateTapAction.OpenFront -> currentOnOpen(items[front])
                            is CrateTapAction.JumpTo -> crateSnapTo(scope, ctr, items, action.targetIndex)
                        }
                    }
                }
            },
    ) {
        // ── STACK: each in-range sleeve animates against ctr.value around
        // top‑center. Records after the front peek out above it, one rung per
        // record, and can be tapped to jump there; records before the front
        // tip forward out of view.
        val p = ctr.value
        // Only sleeves from two before to seven after the rounded position are composed; farther
        // ones would be fully tipped away or faded out.
        val firstVisible = (p.roundToInt() - 2).coerceAtLeast(0)
        val lastVisible = (p.roundToInt() + 7).coerceAtMost(items.lastIndex)
        for (i in firstVisible..lastVisible) {
            // rel is the fractional distance from the front: 0 at the front, positive for records
            // behind it, negative for records already passed.
            val rel = i - p
            val item = items[i]
            // Key by record id (and position) so Compose doesn't reuse a slot
            // for a different record.
            key(item.id, i) {
                // With zIndex 100 - 10·rel, the front draws at 100, rel 7 at 30, and a passed
                // record at rel -1 at 110, above the front but still below the crate front at 300.
                Box(
                    modifier = Modifier.align(Alignment.TopCenter).offset(y = STACK_TOP)
                        .size(WL.sleeveSize)
                        .zIndex(100f - 10f * rel)   // front always draws above the ones behind
                        .graphicsLayer {
                            // Scaling and rotation pivot on the centre of the sleeve's bottom
                            // edge.
                            transformOrigin = TransformOrigin(0.5f, 1f)
                            // 3D perspective. Pure 2D rotationX flattens to a rectangle,
                            // so we need a real camera distance.
                            cameraDistance = 12f * this.density
                            // Each record behind rises 12dp and shrinks 3%, so at rel 2 the sleeve
                            // sits 24dp up at 94% scale. Alpha stays 1 up to rel 6, then falls
                            // linearly to 0 at rel 7.
                            if (rel >= 0f) {
                                translationY = -12.dp.toPx() * rel
                                scaleX = 1f - 0.03f * rel
                                scaleY = scaleX
                                rotationX = 4f
                                alpha = if (rel > 6f) (7f - rel).coerceIn(0f, 1f) else 1f
                            } else {
                                // out is capped at 1, so a passed sleeve slides down at most 30dp
                                // and tilts from 4° toward 94°. It is made invisible once out
                                // passes 0.97.
                                val out = minOf(1f, -rel)
                                translationY = 30.dp.toPx() * out
                                rotationX = 4f + 90f * out
                                alpha = if (out > 0.97f) 0f else 1f
                            }
                        }
                ) {
                    Sleeve(item)
                    // The overlay alpha grows by 0.08 per record behind and caps at 0.5 from about
                    // rel 6.25.
                    if (rel > 0.5f) {
                        // Dim sleeves receding into the case. Cheap overlay, no extra layer.
                        Box(
                            Modifier.matchParentSize().background(Color.Black.copy(alpha = minOf(0.5f, rel * 0.08f)))
                        )
                    }
                }
            }
        }

        // ── CRATE FRONT — drawn above all sleeves via zIndex.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .zIndex(300f)
                .fillMaxWidth()
                .padding(horizontal = 4.dp)
                .height(CRATE_FRONT_HEIGHT)
                .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp, bottomEnd = 14.dp, bottomStart = 14.dp))
                .background(Brush.verticalGradient(
                    colors = listOf(colors.booth3, colors.booth),
                )),
        ) {
            // Hand-hold cutout.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 10.dp)
                    .size(width = 74.dp, height = 14.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color.Black.copy(alpha = 0.55f)),
            )

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(kickerText, style = WLType.kicker, color = colors.boothInk2)
                    Text(
                        crateName,
                        style = WLType.sectionHeader.copy(fontSize = 16.sp),
                        color = colors.boothInk,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Shows a one‑based, zero‑padded position: front 4 of 22 reads "005 / 22".
                    Text(
                        "%03d / %d".format(front + 1, items.size),
                        style = WLType.timecode,
                        color = colors.yellow,
                    )
                    // front is clamped to the list bounds, so indexing here and in OpenFront stays
                    // in range.
                    Text(items[front].catNo, style = WLType.timecode, color = colors.boothInk2)
                }
            }
        }

        // ── STEP BUTTONS — previous / next record, floating above the stack.
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 36.dp, end = 8.dp)
                .zIndex(400f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Step targets can fall outside the list at either end. crateSnapTo clamps them, so
            // "previous" on the first record just re‑settles at 0.
            IconButton(
                onClick = { crateSnapTo(scope, ctr, items, front - 1) },
                modifier = Modifier
                    .size(WL.touchMin)
                    .clip(CircleShape)
                    .background(colors.booth3.copy(alpha = 0.92f)),
            ) { CrateDiggerPrevIcon(prevLabel, colors) }
            IconButton(
                onClick = { crateSnapTo(scope, ctr, items, front + 1) },
                modifier = Modifier
                    .size(WL.touchMin)
                    .clip(CircleShape)
                    .background(colors.booth3.copy(alpha = 0.92f)),
            ) {
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = nextLabel,
                    tint = colors.boothInk,
                )
            }
        }
    }
}

/**
 * Finger travel for one record in dp; it is converted to pixels with the current density at
 * composition.
 */
private const val DRAG_PER_ITEM_DP = 90f
/** Top offset of the front sleeve inside the crate. */
private val STACK_TOP = 70.dp
/** Total height of the beveled crate‑front Box. */
private val CRATE_FRONT_HEIGHT = 74.dp
/** Finger travel per record flip. */
private val DRAG_PER_ITEM = DRAG_PER_ITEM_DP.dp

/** Smoothly walk the crate to [target] (clamped to the valid range). */
internal fun crateSnapTo(
    scope: CoroutineScope,
    ctr: Animatable<Float, AnimationVector1D>,
    items: List<CrateItem>,
    target: Int,
): Job = scope.launch {
    // A livelier spring than the drag settle: stiffness 400 is twice the settle's, and a damping
    // ratio of 0.85 allows a slight overshoot.
    ctr.animateTo(
        target.coerceIn(0, items.lastIndex).toFloat(),
        spring(dampingRatio = 0.85f, stiffness = 400f),
    )
}

/**
 * Where the crate comes to rest after a drag that ended with pointer velocity
 * [axisVelocityPxPerSec]: the nearest record, except a hard fling throws the
 * crate onward in the direction of the swipe (carry factor [CRATE_FLING_CARRY]).
 * The ±[CRATE_FLING_MAX_CARRY] clamp limits a throw to 3 records in either
 * direction.
 */
internal fun computeCrateFlingTarget(
    currentPos: Float,
    axisVelocityPxPerSec: Float,
    perItemPx: Float,
    lastIndex: Int,
): Int {
    // With one record, or a non‑positive step, there is nowhere to throw, so the only target is 0;
    // the guard also avoids dividing by zero.
    if (lastIndex <= 0 || perItemPx <= 0f) return 0
    // Velocity becomes records per second scaled by 0.15. For example, 2000 px/s at 180 px per
    // record is about 11.1, which carries 1.67, so a release at 5.0 lands on 7. 6000 px/s would
    // carry 5 but is clamped to 3.
    val velocityCarry = (axisVelocityPxPerSec / perItemPx) * CRATE_FLING_CARRY
    val carry = velocityCarry.coerceIn(-CRATE_FLING_MAX_CARRY, CRATE_FLING_MAX_CARRY)
    return (currentPos + carry).roundToInt().coerceIn(0, lastIndex)
}

/**
 * Pure tap-target mapping for the crate stack. A hit on the front sleeve opens
 * it; a hit on a sliver of a peeked slot jumps the crate to that record;
 * everything else — horizontal miss, dead space, empty peek — is ignored.
 */
internal fun resolveCrateTapAction(
    tapX: Float,
    tapY: Float,
    containerWidthPx: Float,
    containerHeightPx: Float,
    sleeveSizePx: Float,
    stackTopPx: Float,
    crateFrontHeightPx: Float,
    stepPx: Float,
    frontIndex: Int,
    itemCount: Int,
): CrateTapAction {
    if (itemCount <= 0) return CrateTapAction.None
    val sleeveLeft = (containerWidthPx - sleeveSizePx) / 2f
    // The horizontal hit uses the unscaled sleeve width centred in the container, for both the
    // front and the peeking rows.
    if (tapX !in sleeveLeft..(sleeveLeft + sleeveSizePx)) return CrateTapAction.None
    // The front sleeve's hit area ends at the top of the crate front where the two overlap, so
    // taps on the crate front never open a record.
    val frontBottom = minOf(stackTopPx + sleeveSizePx, containerHeightPx - crateFrontHeightPx)
    return when {
        tapY in stackTopPx..frontBottom -> CrateTapAction.OpenFront
        // Above the stack, each band of height stepPx is one record. With stackTop 140px and step
        // 24px, a tap at y 100 is 40px up; ceil(1.67) gives 2, so it jumps to front + 2. Taps
        // higher than six bands still map to six.
        tapY < stackTopPx && stepPx > 0f -> {
            val slotsAbove = ceil((stackTopPx - tapY) / stepPx).toInt().coerceIn(1, 6)
            val target = (frontIndex + slotsAbove).coerceIn(0, itemCount - 1)
            // Near the end of the list the clamp can push the target back onto the front, which is
            // treated as no action.
            if (target == frontIndex) CrateTapAction.None else CrateTapAction.JumpTo(target)
        }
        else -> CrateTapAction.None
    }
}

/** How strongly pointer velocity (px/s) throws the crate past its resting slot. */
private const val CRATE_FLING_CARRY = 0.15f

/** Max extra sleeves a fling can carry the crate past its release position (per direction). */
private const val CRATE_FLING_MAX_CARRY = 3f

/**
 * The crate sleeve — DRAWN, not bitmapped. Three style modes.
 *
 *   • PHOTO  — live album cover with bottom scrim + DJ / event text. Used when
 *              the item's style is PHOTO and the cover hasn't failed to load.
 *   • PRINT  — editorial coloured block. Used otherwise when
 *              [CrateItem.festival] is set.
 *   • WHITE  — handwritten text on paper with a rubber stamp; the fallback.
 */
@Composable
fun Sleeve(item: CrateItem, modifier: Modifier = Modifier) {
    val colors = LocalWhiteLabelColors.current

    // Start optimistic on PHOTO so good covers paint right away; flip off on
    // the first onError so broken covers fall back immediately.
    var artworkLoadFailed by remember(item.id, item.artworkUrl) { mutableStateOf(false) }
    // PHOTO needs both the item's style and no failed load. The onError below sets
    // artworkLoadFailed, which recomposes into PRINT when the item has a festival and WHITE
    // otherwise; the flag resets when the id or URL changes.
    val style =
        if (item.style == SleeveStyle.PHOTO && !artworkLoadFailed) SleeveStyle.PHOTO
        else if (!item.festival.isNullOrBlank()) SleeveStyle.PRINT
        else SleeveStyle.WHITE

    val ytArtLabel = stringResource(R.string.wl_dig_sleeve_yt_art)
    val noEventLabel = stringResource(R.string.wl_dig_sleeve_no_event)
    val homeStudioLabel = stringResource(R.string.wl_dig_sleeve_home_studio)

    Box(modifier.fillMaxSize().clip(RoundedCornerShape(3.dp))) {
        when (style) {
            SleeveStyle.PHOTO -> {
                val context = LocalContext.current
                // The model is the item's artworkUrl as given, with disk caching and crossfade
                // enabled.
                val request = ImageRequest.Builder(context)
                    .data(item.artworkUrl)
                    .crossfade(true)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .build()
                // Real cover fills the whole sleeve.
                AsyncImage(
                    model = request,
                    contentDescription = "${item.dj} – ${item.event}",
                    contentScale = ContentScale.Crop,
                    onError = { artworkLoadFailed = true },
                    modifier = Modifier.matchParentSize(),
                )
                // Bottom‑half scrim so the DJ / event text stays legible.
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                colorStops = arrayOf(
                                    0.5f to Color.Transparent,
                                    1f   to Color.Black.copy(alpha = 0.82f),
                                ),
                            ),
                        ),
                )
                // Source tag, top-right.
                Text(
                    ytArtLabel,
                    style = WLType.catNo,
                    color = Color.White,
                    modifier = Modifier.align(Alignment.TopEnd).padding(7.dp)
                        .background(Color(0xFFD92626), RoundedCornerShape(2.dp))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                )
                // The 64dp end padding leaves room for the duration label in the bottom‑right
                // corner.
                Column(Modifier.align(Alignment.BottomStart).padding(start = 12.dp, end = 64.dp, bottom = 11.dp)) {
                    Text(
                        item.dj.uppercase(),
                        style = WLType.sectionHeader.copy(fontSize = 19.sp, lineHeight = 20.sp),
                        color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        formatEventWithYear(item.event, item.year),
                        style = WLType.small,
                        color = Color.White.copy(alpha = 0.9f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // A blank label, which formatCrateDuration returns for unknown or zero lengths, is
                // not drawn.
                if (item.durationLabel.isNotBlank()) {
                    Text(
                        item.durationLabel,
                        style = WLType.timecode.copy(fontSize = 11.sp),
                        color = Color.White,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 12.dp),
                    )
                }
            }

            SleeveStyle.PRINT -> {
                val cream = Color(0xFFEEE9DF)
                val inkLogo = Color(0xFF151311)
                Canvas(Modifier.matchParentSize().background(cream)) {
                    // Nine stripes start at every ninth of the height and each is half that pitch
                    // tall, so stripes and gaps alternate evenly; the colours alternate pink and
                    // blue.
                    repeat(9) { i ->
                        drawRect(
                            color = if (i % 2 == 0) colors.pink.copy(alpha = 0.85f)
                            else colors.blue.copy(alpha = 0.85f),
                            topLeft = Offset(0f, size.height * i / 9),
                            size = Size(size.width, size.height / 18),
                        )
                    }
                    // The circle's radius is 30% of the shorter side, and its centre sits right of
                    // and above the middle.
                    drawCircle(
                        color = colors.pink.copy(alpha = 0.78f),
                        radius = size.minDimension * 0.30f,
                        center = Offset(size.width * 0.62f, size.height * 0.42f),
                    )
                }
                Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                    val title = (item.festival ?: item.event).uppercase()
                    Text(
                        title,
                        style = WLType.hero.copy(fontSize = 28.sp, lineHeight = 28.sp),
                        color = inkLogo, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        item.dj,
                        style = WLType.bodyBold,
                        color = inkLogo, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            SleeveStyle.WHITE -> {
                val paper = Color(0xFFF6F3EC)   // paper sleeve
                val inkPen = Color(0xFF1D1B19)   // near‑black pen
                val pencil = Color(0xFF3B3632)   // faded pencil
                Box(Modifier.matchParentSize().background(paper))
                // White‑label record face (concentric discs).
                Canvas(Modifier.align(Alignment.Center).size(112.dp)) {
                    // Four concentric discs are drawn from outer to inner, each covering the
                    // centre of the one before. Their radii are the full half‑size, that minus
                    // 2px, 23% of the shorter side plus 1px, and 16% of it.
                    drawCircle(Color(0xFF181614))                 // outer ring
                    drawCircle(Color(0xFF222222), radius = size.minDimension / 2f - 2f)
                    drawCircle(Color(0xFF3A3632), radius = size.minDimension * 0.23f + 1f)
                    drawCircle(Color(0xFFF1ECE0), radius = size.minDimension * 0.16f)
                }
                // Handwritten DJ name — rotate slightly so it feels scribbled.
                Text(
                    item.dj,
                    style = WLType.handwritten,
                    color = inkPen,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 30.dp).rotate(-3f),
                )
                // An event equal to "Studio" (buildDigCrateCatalog's last‑resort title) or blank
                // is replaced by the localised home‑studio label before the year is added.
                Text(
                    formatEventWithYear(
                        item.event.takeIf { !it.equals("Studio", ignoreCase = true) && it.isNotBlank() }
                            ?: homeStudioLabel,
                        item.year,
                    ),
                    style = WLType.handwritten.copy(fontSize = 14.sp, lineHeight = 16.sp),
                    color = pencil,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 14.dp, end = 14.dp, bottom = 14.dp).rotate(-1.5f),
                )
                // Tilted rubber stamp.
                RubberStamp(
                    text = noEventLabel,
                    color = (if (colors.isDark) WhiteLabelPalettes.WhiteLabel else colors).pinkText,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 68.dp, end = 10.dp),
                )
            }
        }

        // CAT pill — visible in every style, top‑left.
        Text(
            item.catNo,
            style = WLType.catNo,
            color = Color(0xFF151311),
            modifier = Modifier.padding(start = 8.dp, top = 7.dp)
                .background(Color(0xFFEEE9DF), RoundedCornerShape(2.dp))
                .padding(horizontal = 5.dp, vertical = 2.dp),
        )
    }
}

/**
 * Draws the text uppercased in the stamp font inside a 3dp rounded border, both at 88% of the
 * given colour and tilted 12° counter‑clockwise. rotate comes before border and padding, so the
 * border turns with the text.
 */
@Composable
fun RubberStamp(text: String, color: Color, modifier: Modifier = Modifier) {
    // Kicker style with the stamp font and a tighter letter spacing.
    val style = WLType.kicker.copy(
        fontFamily = stamp,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 1.sp,
    )
    Text(
        text.uppercase(),
        style = style,
        color = color.copy(alpha = 0.88f),
        modifier = modifier
            .rotate(-12f)
            .border(width = 3.dp, color = color.copy(alpha = 0.88f), shape = RoundedCornerShape(5.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}
