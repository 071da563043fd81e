/*
 * Builds one row of a set's tracklist and the share and search actions that row can start.
 * CrystalTrackItem stacks a draggable card over two action layers that show only while the card is
 * pulled aside. On release, a leftward drag or fling calls onShareClick and a rightward one opens
 * a Spotify web search, then the card springs back. While the row is active, its progress through
 * the track is painted over the card. Top-level helpers build share text, accept YouTube links
 * only when an 11-character video id can be extracted, look up a set's YouTube source off the main
 * thread and start Android share intents.
 */
package com.example.beatmonkey.crystal.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DiscoveryApiService
import com.example.beatmonkey.crystal.data.RecordingShareLinks
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.ui.EqualizerIndicator
import com.example.beatmonkey.crystal.ui.TracklistTrack
import com.example.beatmonkey.crystal.ui.theme.crystalCyan
import com.example.beatmonkey.crystal.ui.theme.crystalPink
import com.example.beatmonkey.crystal.ui.theme.glassWhiteMuted
import com.example.beatmonkey.crystal.ui.theme.glassWhitePrimary
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accent colours for the share-swipe background; PurpleAccent is also the middle stop of the
 * search-swipe background.
 */
private val CyanAccent = Color(0xFF00BCD4)
private val PurpleAccent = Color(0xFF7C4DFF)

/** Indigo voor de Spotify-zoekachtergrond (naar rechts vegen). */
private val SpotifyIndigoAccent = Color(0xFF536DFE)

/**
 * Matches exactly eleven characters drawn from letters, digits, underscore and hyphen;
 * extractYouTubeVideoId applies it as the final check on every candidate id, so a longer or
 * shorter value yields null.
 */
private val YOUTUBE_11ID_REGEX = Regex("^[a-zA-Z0-9_-]{11}$")
private val YOUTUBE_ID_EXTRACT_PATTERNS = listOf(
    Regex("[?&]v=([a-zA-Z0-9_-]{11})(?:[&#]|$)"),
    Regex("youtu\\.be/([a-zA-Z0-9_-]{11})(?:[?&/]|\\b|$)"),
    Regex("/(?:shorts|embed|live|v)/([a-zA-Z0-9_-]{11})(?:[?&/]|\\b|$)")
)

fun extractHost(rawUrl: String): String? = try {
    val normalized = if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) rawUrl else "https://$rawUrl"
    URI(normalized).host?.lowercase()
} catch (_: Exception) {
    null
}

/**
 * Null or blank hosts fail at once; the rest is compared lowercased and trimmed, so " YouTube.com
 * " passes.
 */
fun isValidYouTubeHost(host: String?): Boolean {
    if (host.isNullOrBlank()) return false
    val h = host.lowercase().trim()
    // Because && binds tighter than ||, the last clause is (endsWith ".youtube.com" and no ".."):
    // "foo.youtube.com" is accepted, while "youtube.com.foo" matches no clause and is rejected.
    return h == "youtu.be" ||
        h == "www.youtu.be" ||
        h == "youtube.com" ||
        h == "www.youtube.com" ||
        h == "m.youtube.com" ||
        h == "music.youtube.com" ||
        h.endsWith(".youtube.com") && !h.contains("..")
}

/**
 * Extracts the id from the parsed URI by host and path shape rather than by pattern search, and
 * returns null for anything it cannot place.
 */
fun extractYouTubeVideoId(url: String?): String? {
    if (url.isNullOrBlank()) return null
    return try {
        val uri = URI(url)
        // Only http and https URIs are considered; any other scheme, or a relative URI whose
        // scheme is null, returns null before the host check.
        if (uri.scheme !in listOf("https", "http")) return null
        if (!isValidYouTubeHost(uri.host)) return null
        // Leading and trailing slashes are trimmed before splitting, so "/embed/abcdefghijk/"
        // gives the two segments ["embed", "abcdefghijk"].
        val pathSegments = (uri.path.orEmpty().trim('/')).split('/')

        val videoId: String? = when {
            uri.host?.lowercase() in listOf("youtu.be", "www.youtu.be") && pathSegments.size == 1 -> pathSegments[0]
            uri.path == "/watch" -> {
                // Takes the first query parameter starting with "v=", so "list=x&v=abcdefghijk"
                // yields "abcdefghijk"; the raw query is read, so percent-escapes stay encoded and
                // then fail the id pattern.
                val queryParam = uri.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("v=") }
                queryParam?.removePrefix("v=")
            }
            // Covers "/embed/ID", "/shorts/ID", "/live/ID" and "/v/ID" with exactly two segments;
            // deeper paths are not matched.
            pathSegments.size == 2 && pathSegments[0] in listOf("embed", "shorts", "live", "v") -> pathSegments[1]
            else -> null
        }

        // The id pattern check is what lets a host-and-path match through; a "v=" value of ten or
        // twelve characters is dropped here.
        videoId?.takeIf { it.matches(YOUTUBE_11ID_REGEX) }
    } catch (_: Exception) {
        // A malformed URL makes the URI constructor throw; this catch turns that, like any other
        // failure, into null.
        null
    }
}

/**
 * Returns null unless an id can be extracted, so the YouTube line in share text never carries an
 * unverified URL.
 */
fun buildVerifiedYouTubeUrl(rawUrl: String?, timestampSeconds: Long): String? {
    val videoId = extractYouTubeVideoId(rawUrl) ?: return null
    // Negative timestamps are clamped to zero: -5 becomes "&t=0s", while 90 becomes "&t=90s".
    return "https://www.youtube.com/watch?v=$videoId" + "&t=" + timestampSeconds.coerceAtLeast(0L) + "s"
}

/**
 * Runs the lookup on the IO dispatcher so callers may invoke it from the main thread.
 */
suspend fun resolveYoutubeSource(
    setId: String,
    apiService: DiscoveryApiService = RetrofitClient.discoveryApiService
): String? = withContext(Dispatchers.IO) {
    try {
        // A blank set id never reaches the network and yields null.
        if (setId.isBlank()) return@withContext null
        // Any failure from the service call, or a response without a YouTube URL, ends as null, so
        // callers cannot tell "no source" apart from "request failed".
        apiService.getNavidromeSource(setId).youtubeUrl
    } catch (_: Exception) {
        null
    }
}

fun buildTrackShareText(
    track: TracklistTrack,
    setName: String = "",
    setId: String = "",
    youtubeUrl: String? = null,
    listenUrl: String? = null
): String {
    // A blank set name is replaced by a fixed label, so the header line is never left without a
    // name.
    val safeSetName = setName.ifBlank { "BeatMonkey" }
    val trackLine = when {
        // Both fields present gives "Artist - Title"; otherwise a non-empty title is used alone;
        // otherwise the artist, which may itself be empty.
        track.artist.isNotBlank() && track.title.isNotBlank() -> "${track.artist} - ${track.title}"
        track.title.isNotEmpty() -> track.title
        else -> track.artist
    }
    // A non-blank listen link takes priority and produces a short message of header, track line
    // and that link only; the app, web and YouTube lines are then never built.
    if (!listenUrl.isNullOrBlank()) {
        return "🎧 " + track.displayTime + " · " + safeSetName + "\n" + trackLine + "\n\n" + listenUrl + ""
    }
    // The app link carries the set path only when a set id is given; either way the track
    // timestamp is passed as the t query value.
    val validatedAndroidUrl = if (setId.isNotBlank()) {
        "https://tracks.example/go/set/" + setId + "?t=" + track.timestamp
    } else {
        "https://tracks.example/go?t=${track.timestamp}"
    }
    // The web link mirrors the app link's set and timestamp rules but uses its own path.
    val universalWebUrl = if (setId.isNotBlank()) {
        "https://tracks.example/app/set/" + setId + "?t=" + track.timestamp
    } else {
        "https://tracks.example/app?t=${track.timestamp}"
    }
    // The raw YouTube URL is rebuilt from its verified id with the track timestamp, so an
    // untrusted or malformed input ends up on the "not available" line.
    val verifiedYoutubeUrl = buildVerifiedYouTubeUrl(youtubeUrl, track.timestamp)
    val youtubeLine = when {
        verifiedYoutubeUrl != null -> "YouTube: $verifiedYoutubeUrl"
        else -> "YouTube: niet beschikbaar (geen geverifieerde bron)"
    }
    // Layout is header, track line, blank line, app and web links, blank line, YouTube line.
    return "🎧 " + track.displayTime + " · " + safeSetName + "\n" + trackLine + "\n\nAndroid: " + validatedAndroidUrl +
        "\nWeb: " + universalWebUrl + "\n\n" + youtubeLine + ""
}

/**
 * Start native share met meegegeven tekst.
 */
private fun launchShareIntent(context: Context, shareText: String) {
    val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        putExtra(Intent.EXTRA_TITLE, "Deel Track")
        putExtra(Intent.EXTRA_TEXT, shareText)
    }
    val chooser = Intent.createChooser(sendIntent, "Deel track via")
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}

/**
 * Fetches the link off the calling path inside the given scope, builds the message with buildText
 * and shows the system chooser; the call itself returns immediately.
 */
fun shareWithRecordingLink(
    context: Context,
    coroutineScope: CoroutineScope,
    setOrSongId: String,
    seconds: Long,
    chooserTitle: String,
    buildText: (String) -> String
) {
    coroutineScope.launch {
        try {
            // The link is requested for the id and seconds passed in and handed straight to
            // buildText, so any failure from either lands in the toast branch.
            val link = RecordingShareLinks.create(setOrSongId, seconds)
            val text = buildText(link)
            // The chooser is started on the main dispatcher, whatever dispatcher the scope runs
            // on.
            withContext(Dispatchers.Main) {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                val chooser = Intent.createChooser(sendIntent, chooserTitle)
                // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, since Android
                // refuses to start activities from such contexts without it.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled scope stops the work instead of showing the
            // failure toast.
            throw error
        } catch (_: Exception) {
            withContext(Dispatchers.Main) {
                // Every other failure surfaces only as a short toast; no error is returned to the
                // caller.
                Toast.makeText(context, "Delen mislukt", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * Deelt een track als tekst via de Android Intent Chooser, met een opname-link.
 */
fun shareTrack(
    context: Context,
    track: TracklistTrack,
    setName: String = "",
    setId: String = "",
    youtubeUrl: String? = null,
    coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) {
    // The default scope is a fresh main-thread scope not tied to any screen, so the share still
    // finishes after the calling UI is gone. No YouTube URL is passed and the listen link fills
    // listenUrl, so a non-blank link always gives the short share text.
    shareWithRecordingLink(
        context = context,
        coroutineScope = coroutineScope,
        setOrSongId = setId,
        seconds = track.timestamp,
        chooserTitle = "Deel track via"
    ) { listenUrl ->
        buildTrackShareText(track, setName, setId, null, listenUrl)
    }
}

/**
 * Opent Spotify zoeken voor deze tracklist-regel.
 */
fun searchTrackOnSpotify(context: Context, track: TracklistTrack) {
    // Titel en artiest opschonen voor de zoekopdracht
    val cleanTitle = track.title.replace(Regex("\\s*[(\\[][^)\\]]*[)\\]]"), "").trim()
    // The line above strips every bracketed or parenthesized part, so "Song (Extended Mix)"
    // becomes "Song"; this one cuts the artist from a ft, feat or featuring token onward, matched
    // without regard to case, so "A feat. B" becomes "A".
    val cleanArtist = track.artist.replace(Regex("(?i)\\s+(?:ft\\.?|feat\\.?|featuring)\\s.*$"), "").trim()
    
    var queryText = ""
    // Same fallback order as the share text: artist and title together, then title alone, then
    // artist.
    if (cleanArtist.isNotBlank() && cleanTitle.isNotBlank()) {
        queryText = "$cleanArtist $cleanTitle"
    } else if (cleanTitle.isNotEmpty()) {
        queryText = cleanTitle
    } else {
        queryText = cleanArtist
    }
    
    val finalQuery = queryText.trim()
    // When both fields clean down to nothing, no intent is started.
    if (finalQuery.isBlank()) return

    // Encoding keeps spaces and reserved characters from breaking the search path.
    val encoded = Uri.encode(finalQuery)
    val webUri = Uri.parse("https://open.spotify.com/search/$encoded")
    // The web search URL is opened with ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK lets this run from a
    // non-Activity context.
    val intent = Intent(Intent.ACTION_VIEW, webUri).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/**
 * Renders one tracklist row; tracks and index are used only to find where the active track ends.
 */
@Composable
fun CrystalTrackItem(
    track: TracklistTrack,
    isActive: Boolean,
    currentPosition: Long = 0,
    totalDuration: Long = 0,
    tracks: List<TracklistTrack> = emptyList(),
    index: Int = 0,
    onTrackClick: () -> Unit,
    onTrackLongClick: (() -> Unit)? = null,
    onShareClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // This scope drives the drag animation updates and lives as long as the row stays in
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    
    // Calculate progress within this track
    // Find real end time from next track if possible, otherwise use total duration
    val duration = if (isActive && track.hasValidTimestamp && index < tracks.size - 1) {
        (tracks.getOrNull(index + 1)?.timestamp ?: totalDuration).toFloat() - track.timestamp
    } else if (totalDuration <= 0L) {
        // With no next-track bound and no positive total duration the length is 0, which keeps
        // progress at 0 below.
        0f
    } else {
        // Otherwise the track runs to the end of the set: total 3600 with timestamp 3300 gives
        // 300.
        totalDuration.toFloat() - track.timestamp
    }
    // Example: timestamp 120, next track at 300, so duration is 180; position 210 gives
    // (210-120)/180 = 0.5. The clamp keeps positions before the start or past the end inside the
    // bar, and inactive rows always get 0.
    val progress = if (isActive && duration > 0f) {
        ((currentPosition.toFloat() - track.timestamp) / duration).coerceIn(0f, 1f)
    } else {
        0f
    }
    
    // Gest configuratie — twee kanten: zoeken (rechts) / delen (links)
    val maxDragPx = with(density) { 100.dp.toPx() }
    // Releasing beyond 45 dp in either direction triggers that side's action; the 100 dp on the
    // line above is the furthest the card can be pulled.
    val threshold = with(density) { 45.dp.toPx() }

    // Holds the card's horizontal offset in pixels: negative is left (share), positive is right
    // (search). Reading its value during composition recomposes the row as it moves.
    val dragOffset = remember { Animatable(0f) }

    // Bij elke drag-update: offset begrenzen op de Animatable
    val dragState = rememberDraggableState { delta ->
        coroutineScope.launch {
            val cur = dragOffset.value
            // Each delta is added to the current offset and clamped: with a 300 px limit, 280 plus
            // 40 snaps to 300, never beyond.
            val next = (cur + delta).coerceIn(-maxDragPx, maxDragPx)
            dragOffset.snapTo(next)
        }
    }

    // Alpha/schaal voor pictogramstap — links (deel) = negatieve offset, rechts (zoek) = positieve offset
    val shareIconProgress = if (maxDragPx > 0f && dragOffset.value < 0f) (-dragOffset.value / maxDragPx).coerceIn(0f, 1f) else 0f
    // Each side's progress is offset divided by the limit, 0 to 1, and stays 0 for the other
    // direction: offset -150 with a 300 px limit gives share 0.5 and search 0. The limit check
    // avoids dividing by zero.
    val searchIconProgress = if (maxDragPx > 0f && dragOffset.value > 0f) (dragOffset.value / maxDragPx).coerceIn(0f, 1f) else 0f

    // Gradient kaart / kleuren
    val activeGradient = Brush.linearGradient(listOf(crystalCyan, crystalPink))
    // Fill for the position badge: cyan-to-pink when active, faint white otherwise.
    val inactiveGradient = Brush.linearGradient(listOf(
        Color.White.copy(alpha = 0.1f),
        Color.White.copy(alpha = 0.05f)
    ))

    // The action layers are drawn first and the card on top, so pulling the card aside reveals
    // them; IntrinsicSize.Min gives the box the card's height, which the layers then fill.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(12.dp))
    ) {
        // === SWIPE-PICTOGRAMLAAG ===
        // Links (deel): achtergrond verschijnt als gebruiker naar links veegt (negatieve offset)
        if (dragOffset.value < 0f) {
            // The share layer exists only while the offset is negative, and its gradient darkens
            // toward the end edge where the icon sits.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color.Transparent, CyanAccent.copy(alpha = 0.4f), PurpleAccent.copy(alpha = 0.85f))
                        )
                    )
                    .padding(end = 26.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                Icon(
                    imageVector = Icons.Default.Share,
                    contentDescription = "Deel track",
                    modifier = Modifier
                        .size(24.dp)
                        .graphicsLayer {
                            // Alpha reaches full once progress is 0.4 (0.4 x 2.5 = 1), so the icon
                            // is fully visible at 40% of the maximum pull.
                            alpha = (shareIconProgress * 2.5f).coerceIn(0f, 1f)
                            // Scale grows from 0.75 at rest to 1.10 at full pull.
                            val s = 0.75f + shareIconProgress * 0.35f
                            scaleX = s; scaleY = s
                        },
                    tint = Color.White
                )
            }
        }
        // Rechts (zoeken): achtergrond verschijnt als gebruiker naar rechts veegt (positieve offset)
        if (dragOffset.value > 0f) {
            // The search layer mirrors the share layer: shown only for a positive offset, darkest
            // at the start edge where the icon sits.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(SpotifyIndigoAccent.copy(alpha = 0.85f), PurpleAccent.copy(alpha = 0.4f), Color.Transparent)
                        )
                    )
                    .padding(start = 26.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_spotify_search),
                    contentDescription = "Zoek op Spotify",
                    modifier = Modifier
                        .size(24.dp)
                        .graphicsLayer {
                            // Same fade as the share icon: full opacity at 40% of the maximum
                            // pull.
                            alpha = (searchIconProgress * 2.5f).coerceIn(0f, 1f)
                            val s = 0.75f + searchIconProgress * 0.35f
                            scaleX = s; scaleY = s
                        },
                    tint = Color.White
                )
            }
        }

        // === VOORVLAK ===
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(dragOffset.value.roundToInt(), 0) }
                .clip(RoundedCornerShape(12.dp))
                .drawWithContent {
                    // Progress is painted after the card content, so the band overlays the text; a
                    // 1000 px wide card at progress 0.5 gets a 500 px band.
                    drawContent()
                    // Inactive or zero-progress rows draw no band.
                    if (isActive && progress > 0f) {
                        drawRect(
                            brush = Brush.horizontalGradient(
                                listOf(crystalCyan.copy(alpha = 0.35f), crystalPink.copy(alpha = 0.2f))
                            ),
                            topLeft = Offset.Zero,
                            size = Size(size.width * progress, size.height)
                        )
                    }
                }
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    onDragStopped = { velocity ->
                        val offset = dragOffset.value
                        when {
                            // A pull past the threshold or a fling faster than 500 px/s decides
                            // the action. The left check comes first, so when a rightward pull
                            // ends with a fast leftward fling, share wins.
                            offset <= -threshold || velocity < -500f -> onShareClick()
                            // The rightward action opens the search directly rather than going
                            // through a callback.
                            offset >= threshold || velocity > 500f -> searchTrackOnSpotify(context, track)
                        }
                        // Spring-terugkeer naar nul
                        dragOffset.animateTo(0f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium))
                    }
                )
                .combinedClickable(
                    onClick = {
                        // Klik alleen als dragOffset < 5 px (niet tijdens schuiven)
                        if (kotlin.math.abs(dragOffset.value) < 5f) onTrackClick()
                    },
                    onLongClick = {
                        if (kotlin.math.abs(dragOffset.value) < 5f) onTrackLongClick?.invoke()
                    }
                ),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isActive) Color(0xFF132036) else Color(0xFF0F172A)
            ),
            border = if (isActive) {
                // The active row gets a thicker cyan border; others get a barely visible white
                // one.
                BorderStroke(1.5.dp, crystalCyan)
            } else {
                BorderStroke(1.dp, Color.White.copy(alpha = 0.06f))
            }
        ) {
            // Row order: position badge, title and artist column, optional LIVE marker, then the
            // timestamp badge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Item-nummer
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isActive) activeGradient else inactiveGradient),
                    contentAlignment = Alignment.Center
                ) {
                    // Dark text on the active gradient, white on the faint inactive fill.
                    Text(
                        text = "${track.position}",
                        color = if (isActive) Color(0xFF0F172A) else Color.White,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Black
                        )
                    )
                }

                Spacer(Modifier.width(10.dp))

                // Metadata
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Title and artist are each limited to one line with an ellipsis, so long
                    // names never change the row height.
                    Text(
                        text = track.title,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium
                        ),
                        color = if (isActive) Color.White else glassWhitePrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Artist text turns cyan on the active row.
                    Text(
                        text = track.artist,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isActive) crystalCyan else glassWhiteMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Spacer(Modifier.width(8.dp))

                // LIVE + tijdstempel-badge
                if (isActive) {
                    // The equalizer and LIVE badge appear only on the active row, before the
                    // timestamp.
                    EqualizerIndicator(crystalPink)
                    Spacer(Modifier.width(6.dp))
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = crystalPink.copy(alpha = 0.2f),
                        border = BorderStroke(1.dp, crystalPink.copy(alpha = 0.5f))
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            // Small pink dot to the left of the LIVE label.
                            Box(
                                modifier = Modifier
                                    .size(5.dp)
                                    .clip(CircleShape)
                                    .background(crystalPink)
                            )
                            Spacer(Modifier.width(3.dp))
                            Text(
                                "LIVE",
                                style = MaterialTheme.typography.labelSmall,
                                color = crystalPink,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 8.sp
                            )
                        }
                    }
                    Spacer(Modifier.width(6.dp))
                }

                // The timestamp badge is shown on every row, highlighted in cyan only when active.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (isActive) crystalCyan.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.05f),
                    border = BorderStroke(1.dp, if (isActive) crystalCyan.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.1f))
                ) {
                    // Shows the track's displayTime on a single line.
                    Text(
                        text = track.displayTime,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isActive) Color.White else glassWhiteMuted,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
