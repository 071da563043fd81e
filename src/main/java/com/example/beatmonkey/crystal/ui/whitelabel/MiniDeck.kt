/*
 * Builds the compact now-playing bar for a liveset. Plain helper functions turn the set, its
 * optional tracklist and the playback position into a title line, a subtitle with elapsed time, a
 * 0–1 progress fraction and an optional output-route badge. MiniDeck lays these out beside a
 * spinning record and recomputes them from its parameters on every recomposition. MiniRecord keeps
 * its own rotation angle and advances it each frame only while playing. Taps go to the caller's
 * callbacks, and tapping the surface itself opens the full player.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.data.TracklistTrackResponse
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.grotesk
import com.example.beatmonkey.crystal.ui.theme.mono

/**
 * Matches raw placeholder titles such as "ID - ID" or "ID – ID".
 */
private val ID_RAW_PATTERN = Regex("^id\\s*[-–]\\s*id$", RegexOption.IGNORE_CASE)

/**
 * Drops the sub-second part, clamps negative positions to zero and adds an hours field only when
 * needed: 3,725,000 ms is 3725 s, so h=1, m=2, s=5 and the result is "1:02:05", while 65,000 ms
 * gives "1:05".
 */
internal fun formatDeckTime(positionMs: Long): String {
    val total = (positionMs / 1000).coerceAtLeast(0L)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Finds the tracklist entry playing at positionMs in one linear scan, and returns null only when
 * there is no tracklist or it has no tracks.
 */
internal fun resolveCurrentTrack(
    tracklist: TracklistResponse?,
    positionMs: Long,
): TracklistTrackResponse? {
    val tracks = tracklist?.tracks ?: return null
    if (tracks.isEmpty()) return null
    // Positions are compared in whole seconds, so 59,999 ms counts as second 59 against
    // effectiveTimestampSeconds.
    val positionSec = (positionMs / 1000).coerceAtLeast(0L)
    // Latest timestamped track at or before the position; on equal timestamps the later entry wins.
    var current: TracklistTrackResponse? = null
    for (track in tracks) {
        if (track.hasValidTimestamp &&
            track.effectiveTimestampSeconds <= positionSec &&
            (current == null || track.effectiveTimestampSeconds >= current.effectiveTimestampSeconds)
        ) {
            current = track
        }
    }
    // When no valid timestamp is at or before the position, the first listed track is returned
    // instead of null. For example, with a single timed track at 120 s and a position of 60 s, the
    // first track is shown.
    return current ?: tracks.firstOrNull()
}

/**
 * True when the track is an unidentified placeholder: either the raw title matches the ID pattern,
 * or the effective title is "ID" with no usable artist.
 */
internal fun isIdTrack(track: TracklistTrackResponse): Boolean {
    // A null raw title becomes empty, which the pattern cannot match, so the check falls through
    // to the effective fields.
    val rawTitle = track.title_raw?.trim().orEmpty()
    if (ID_RAW_PATTERN.matches(rawTitle)) return true

    val title = track.effectiveTitle.trim()
    val artist = track.effectiveArtist.trim()
    // A blank artist, "ID" or "Unknown Artist" (any case) counts as missing. A title "id" by
    // "Unknown Artist" is therefore an ID track, but "ID" by a named artist is not.
    val noArtist =
        artist.isBlank() ||
            artist.equals("ID", ignoreCase = true) ||
            artist.equals("Unknown Artist", ignoreCase = true)
    return title.equals("ID", ignoreCase = true) && noArtist
}

/**
 * Default prompt for ID tracks. MiniDeck always passes a string resource instead, so this default
 * applies only to other callers.
 */
private const val ID_PROMPT = "ID – ID  ·  what is this?"

/**
 * Picks the main line in this order: the set title (or the DJ name if the title is blank) when no
 * track resolves, then the ID prompt for placeholder tracks, then "artist – title" when both parts
 * are usable, and otherwise just the title.
 */
internal fun resolveMiniDeckPrimaryText(
    set: LivesetItem,
    tracklist: TracklistResponse?,
    positionMs: Long,
    idPromptText: String = ID_PROMPT,
): String {
    val current = resolveCurrentTrack(tracklist, positionMs) ?: return set.title.ifBlank { set.djName }

    if (isIdTrack(current)) return idPromptText

    val artist = current.effectiveArtist.trim()
    var title = current.effectiveTitle.trim()
    // "Unknown Artist" is dropped here as well, so a track "Intro" credited to it shows only
    // "Intro".
    return if (artist.isNotBlank() && !artist.equals("Unknown Artist", ignoreCase = true) && title.isNotBlank()) {
        "$artist – $title"
    } else {
        // A blank track title falls back to the set title and then to the DJ name, so the line is
        // empty only when all three are blank.
        title = title.ifBlank { set.title.ifBlank { set.djName } }
        title
    }
}

/**
 * Joins the DJ name, the festival when present and the elapsed time, for example "DJ @ Fest ·
 * 1:05", or "DJ · 1:05" when festivalName is blank.
 */
internal fun resolveMiniDeckSecondaryText(
    set: LivesetItem,
    positionMs: Long,
): String {
    val time = formatDeckTime(positionMs)
    return if (set.festivalName.isNotBlank()) {
        "${set.djName} @ ${set.festivalName} · $time"
    } else {
        "${set.djName} · $time"
    }
}

internal fun computeMiniDeckProgress(
    positionMs: Long,
    durationMs: Long,
): Float {
    // Avoids dividing by zero when the duration is unknown; the bar then stays empty.
    if (durationMs <= 0L) return 0f
    // Clamping keeps the fraction valid for fillMaxWidth even past the end: 90,000 ms of 60,000 ms
    // gives 1f.
    return (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
}

@Composable
internal fun MiniRecord(
    coverUrl: String,
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    vinylAlbumId: String = "",
) {
    val colors = LocalWhiteLabelColors.current
    // The angle survives recomposition and is never reset, so after a pause the spin resumes from
    // the angle where it stopped.
    val rotation = remember { androidx.compose.runtime.mutableFloatStateOf(0f) }

    // Spins the record at 200 degrees per second while playing.
    androidx.compose.runtime.LaunchedEffect(isPlaying) {
        // The effect restarts on each isPlaying change, which cancels the running loop. When
        // paused it ends immediately and the angle freezes.
        if (!isPlaying) return@LaunchedEffect
        // The first frame only records its timestamp, so no delta is measured from zero and the
        // disc never jumps on start.
        var lastFrame = 0L
        while (true) {
            androidx.compose.runtime.withFrameNanos { frameTime ->
                if (lastFrame != 0L) {
                    val dt = (frameTime - lastFrame) / 1_000_000_000f
                    // Frame delta in seconds times 200: a 16.7 ms frame adds about 3.3 degrees,
                    // and the modulo keeps the angle between 0 and 360.
                    rotation.floatValue = (rotation.floatValue + dt * 200f) % 360f
                }
                lastFrame = frameTime
            }
        }
    }

    val disc = 46.dp
    // Chooses the groove colours: faint white rings when vinylPlateDrawableRes finds artwork for
    // the id, and alternating near-black rings otherwise.
    val hasAlbumVinyl = vinylPlateDrawableRes(vinylAlbumId) != null
    Box(modifier = modifier.size(disc), contentAlignment = Alignment.Center) {
        // The rotation is applied through graphicsLayer, which reads the state during drawing, so
        // each frame's new angle redraws the plate without recomposing.
        VinylPlateDisc(
            vinylAlbumId = vinylAlbumId,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { rotationZ = rotation.floatValue },
            moodTint = Color(0xFF0B0B0B),
        )
        // The grooves are concentric circles in a canvas that does not rotate; they look the same
        // at any angle.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.minDimension / 2f
            val outer = cx * 0.94f
            val inner = cx * 0.44f
            // Rings are 2.2 dp apart, from 44% to 94% of the radius. On the 46 dp disc the radius
            // is 23 dp, so rings fall at about 10.1, 12.3, 14.5, 16.7, 18.9 and 21.1 dp, six in
            // all.
            val ringSpacing = 2.2.dp.toPx()
            var i = 0
            var r = inner
            while (r < outer) {
                val ringColor = if (hasAlbumVinyl) {
                    Color.White.copy(alpha = if (i % 2 == 0) 0.09f else 0.04f)
                } else if (i % 2 == 0) {
                    androidx.compose.ui.graphics.Color(0xFF1B1A19)
                } else {
                    androidx.compose.ui.graphics.Color(0xFF11100F)
                }
                drawCircle(
                    color = ringColor,
                    radius = r,
                    style = Stroke(width = 1.dp.toPx()),
                )
                r += ringSpacing
                i += 1
            }
            // The rim stroke is centred half a dp inside the edge so that its 1 dp width ends
            // exactly at the canvas bounds.
            drawCircle(
                color = colors.boothLine,
                radius = cx - 0.5.dp.toPx(),
                style = Stroke(width = 1.dp.toPx()),
            )
        }
        // The 19 dp centre label uses the same angle as the plate, so the cover art turns with the
        // record.
        Box(
            modifier = Modifier
                .size(19.dp)
                .graphicsLayer { rotationZ = rotation.floatValue }
                .clip(CircleShape)
                .background(colors.paper2),
            contentAlignment = Alignment.Center,
        ) {
            // Without a cover URL, a pink dot off-centre on the turning label makes the spin
            // visible.
            if (coverUrl.isNotBlank()) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawCircle(
                        color = colors.pink,
                        radius = size.minDimension * 0.11f,
                        center = androidx.compose.ui.geometry.Offset(size.width * 0.5f, size.height * 0.24f),
                    )
                }
            }
            // The spindle hole is drawn last so it sits above the cover or the dot.
            Box(
                modifier = Modifier
                    .size(3.dp)
                    .clip(CircleShape)
                    .background(androidx.compose.ui.graphics.Color.Black),
            )
        }
    }
}

/** Output route badge; casting takes precedence over Sonos. */
internal fun resolveMiniDeckOutputBadge(
    isCasting: Boolean,
    castDeviceName: String?,
    castPrefix: String,
    isSonosActive: Boolean,
    sonosRoomName: String?,
    sonosPrefix: String,
): String? =
    when {
        isCasting -> {
            // A blank device name counts as none and leaves only the prefix. Names are uppercased
            // with Locale.ROOT, so "Kitchen" becomes "KITCHEN" whatever the device language.
            val name = castDeviceName?.takeIf { it.isNotBlank() }?.uppercase(java.util.Locale.ROOT)
            if (name != null) "$castPrefix · $name" else castPrefix
        }
        isSonosActive -> {
            val name = sonosRoomName?.takeIf { it.isNotBlank() }?.uppercase(java.util.Locale.ROOT)
            if (name != null) "$sonosPrefix · $name" else sonosPrefix
        }
        else -> null
    }

/**
 * Holds no playback state of its own: everything shown comes from the parameters, and the actions
 * go back through the three callbacks.
 */
@Composable
fun MiniDeck(
    currentSet: LivesetItem,
    response: TracklistResponse?,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    onSkip15Back: () -> Unit,
    onPlayPauseClick: () -> Unit,
    onExpandPlayer: () -> Unit,
    /** Shows a cast badge while casting. */
    isCasting: Boolean = false,
    castDeviceName: String? = null,
    /** Shows a Sonos badge while Sonos is the active output. */
    isSonosActive: Boolean = false,
    sonosRoomName: String? = null,
    /** Album id used to pick the vinyl plate artwork. */
    vinylAlbumId: String = "",
    modifier: Modifier = Modifier,
) {
    val colors = LocalWhiteLabelColors.current
    // Prefers the player's duration and falls back to the set's listed length, so durationSeconds
    // 3600 gives 3,600,000 ms. If both are zero the bar stays empty.
    val durationForBar = if (durationMs > 0L) durationMs else currentSet.durationSeconds * 1000L
    val progress = computeMiniDeckProgress(positionMs, durationForBar)
    // Passing the localised prompt makes ID tracks show translated text instead of the built-in
    // default.
    val primary =
        resolveMiniDeckPrimaryText(
            currentSet,
            response,
            positionMs,
            idPromptText = stringResource(R.string.wl_deck_id_prompt),
        )
    val secondary = resolveMiniDeckSecondaryText(currentSet, positionMs)
    // Labels are resolved here because stringResource is composable and cannot be called inside
    // the semantics or clickable lambdas.
    val openPlayerLabel = stringResource(R.string.wl_deck_open_player_cd)
    val skipBackLabel = stringResource(R.string.wl_deck_skip_back_15_cd)
    val playPauseLabel =
        stringResource(if (isPlaying) R.string.wl_deck_pause_cd else R.string.wl_deck_play_cd)

    val outputBadge = resolveMiniDeckOutputBadge(
        isCasting = isCasting,
        castDeviceName = castDeviceName,
        castPrefix = stringResource(R.string.wl_deck_cast_prefix),
        isSonosActive = isSonosActive,
        sonosRoomName = sonosRoomName,
        sonosPrefix = stringResource(R.string.wl_deck_sonos_prefix),
    )

    val shape = RoundedCornerShape(14.dp)
    // The shadow comes before the clip so it stays visible outside the rounded shape. The
    // clickable comes after the clip so its ripple stays inside the corners.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .height(WL.deckHeight)
            .shadow(elevation = 10.dp, shape = shape)
            .clip(shape)
            .clickable(
                role = Role.Button,
                onClickLabel = openPlayerLabel,
                onClick = onExpandPlayer,
            ),
        shape = shape,
        color = colors.booth,
        contentColor = colors.boothInk,
    ) {
        // Progress line overlays the bottom edge of the deck.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The 3 dp bottom padding keeps the row clear of the 3 dp progress line.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 8.dp, end = 6.dp, bottom = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                MiniRecord(
                    coverUrl = currentSet.coverUrl,
                    isPlaying = isPlaying,
                    vinylAlbumId = vinylAlbumId,
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text column the remaining width, so long titles are cut
                // with an ellipsis instead of pushing the buttons out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The badge row appears only while an output route is active, and it moves the
                    // other two lines down.
                    if (outputBadge != null) {
                        Text(
                            text = outputBadge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = colors.yellow,
                            fontFamily = mono,
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 10.sp,
                        )
                    }
                    Text(
                        text = primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = colors.boothInk,
                        fontFamily = grotesk,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 16.sp,
                    )
                    Text(
                        text = secondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = colors.boothInk2,
                        fontFamily = grotesk,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 14.sp,
                    )
                }
                // A touchMin-sized circular target whose spoken description comes from
                // skipBackLabel on the same node as the click.
                Box(
                    modifier = Modifier
                        .size(WL.touchMin)
                        .clip(CircleShape)
                        .semantics { contentDescription = skipBackLabel }
                        .clickable(
                            role = Role.Button,
                            onClick = onSkip15Back,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.wl_deck_skip_back_15),
                        color = colors.boothInk,
                        fontFamily = mono,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The outer box carries playPauseLabel, which flips with isPlaying, so the icon
                // inside needs no description of its own.
                Box(
                    modifier = Modifier
                        .size(WL.touchMin)
                        .clip(CircleShape)
                        .semantics { contentDescription = playPauseLabel }
                        .clickable(
                            role = Role.Button,
                            onClick = onPlayPauseClick,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(colors.boothInk),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = colors.booth,
                        )
                    }
                }
            }
            // Declared after the row in the same Box, so the track draws over the row's bottom
            // edge.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(colors.boothLine),
                contentAlignment = Alignment.TopStart,
            ) {
                // fillMaxWidth(progress) scales the pink fill by the 0–1 fraction, so a progress
                // of 0.25 fills a quarter of the width.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(progress)
                        .background(colors.pink),
                )
            }
        }
    }
}
