/*
 * Draws an interactive record turntable in Compose, layering a static body canvas, a rotating disc
 * with grooves, track bands and cue dots, a static highlight and spindle, a tonearm, and transient
 * readouts inside one square box. Every recomposition reads the `position` lambda, or the jog
 * target while a drag is active, and from that derives the active track, the tonearm angle and the
 * readout text. Drags add up an angle offset that both rotates the disc and feeds
 * `computeJogTargetSec`; releasing the drag reports the target through `onSeek` and folds the
 * offset into the spin angle. The top-level helpers map seconds to a groove radius, a tonearm
 * angle, a jog target and a clock string.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WLType
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Virtual turntable: a rotating vinyl platter whose grooves map the set, a center
 * label with optional cover art, a tonearm that sweeps with the playback position,
 * and spin while playing. Drag jogs, tap toggles play, double tap skips.
 */
@Composable
fun TurntablePlatter(
    durationSec: Double,
    position: () -> Double,
    isPlaying: Boolean,
    tracks: List<PlatterTrack>,
    cues: List<PlatterCue>,
    coverUrl: String?,
    setId: String,
    catNo: String,
    onSeek: (Double, Double) -> Unit,
    onTogglePlay: () -> Unit,
    onSkip: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalWhiteLabelColors.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Clamps the duration to at least one second so the divisions in `radiusAt` and the tonearm
    // math never divide by zero; a 0 s set is treated as 1 s.
    val dur = durationSec.coerceAtLeast(1.0)
    // The gesture block below restarts only when `dur` or `tracks` change, so the callbacks it
    // uses are read through these holders to always reach the latest lambdas without restarting
    // gesture detection.
    val livePos = rememberUpdatedState(position)
    val liveSeek = rememberUpdatedState(onSeek)
    val liveSkip = rememberUpdatedState(onSkip)
    val liveTogglePlay = rememberUpdatedState(onTogglePlay)

    // Holds the spin angle in degrees across recompositions. Kotlin's `%` keeps the sign, so after
    // a backward jog the value can be negative; `rotationZ` takes it as is.
    var platterAngle by remember { mutableFloatStateOf(0f) }

    // Spin only while the transport plays, advanced by frame time (200 deg/s).
    LaunchedEffect(isPlaying) {
        // A zero value marks the first frame, which only records a timestamp. Each relaunch resets
        // it, so resuming does not jump by the time spent paused. Example: a 16.67 ms frame adds
        // 16_670_000 / 1e9 * 200 ≈ 3.33 degrees.
        var lastNanos = 0L
        // `isPlaying` is the effect key, so the loop is stopped by cancellation when it changes.
        // When it is false the effect exits at once and the disc keeps its last angle.
        while (isPlaying) {
            withFrameNanos { now ->
                if (lastNanos != 0L) {
                    val delta = now - lastNanos
                    platterAngle = (platterAngle + delta / 1_000_000_000f * 200f) % 360f
                }
                lastNanos = now
            }
        }
    }

    // Drag jog
    var jogAngleDelta by remember { mutableFloatStateOf(0f) }
    // `isJogging` is true only from drag start until drag end or cancel, and it switches every
    // derived value to the jog target.
    var isJogging by remember { mutableStateOf(false) }
    var jogTargetSec by remember { mutableDoubleStateOf(0.0) }
    // Null hides the skip flash. Otherwise it holds the label shown in the flash circle.
    var jogToastDir by remember { mutableStateOf<String?>(null) } // skip flash text
    var skipFlashLeft by remember { mutableStateOf(true) }

    // While jogging, the active track, tonearm and readout follow the target under the finger
    // instead of the playback position.
    val displaySec = if (isJogging) jogTargetSec else position()
    // Takes the last track in list order whose start is at or before the shown time. Example:
    // starts 0, 300, 600 with time 450 give index 1. An empty list or a time before the first
    // start gives -1, which is raised to 0.
    val activeIdx = tracks.indexOfLast { it.startSec <= displaySec }.coerceAtLeast(0)

    // Tonearm angle: 0% -> 7deg, 100% -> 29deg
    val armTargetAngle = computeTonearmAngle(displaySec, dur)
    // Eases the arm to each new target over 500 ms, so seeks and jogs glide instead of snapping.
    val armAnimated by animateFloatAsState(
        targetValue = armTargetAngle,
        animationSpec = tween(500),
        label = "tonearm",
    )

    // A null or blank URL counts as no art: a cream label with dark text, and no image.
    val hasArt = !coverUrl.isNullOrBlank()

    BoxWithConstraints(modifier = modifier.aspectRatio(1f)) {
        // Pixel width of the box, used below to scale the cue dot size with the widget.
        val sizePx = constraints.maxWidth.toFloat().coerceAtLeast(1f)

        // The platter
        Canvas(modifier = Modifier.matchParentSize()) {
            val cx = size.width / 2
            val cy = size.height / 2
            val maxR = size.minDimension / 2
            // Outer dark body
            drawCircle(
                brush = Brush.radialGradient(
                    colorStops = arrayOf(
                        0.92f to androidx.compose.ui.graphics.Color(0xFF2A2724),
                        0.94f to androidx.compose.ui.graphics.Color(0xFF1D1B19),
                        1.0f to androidx.compose.ui.graphics.Color(0xFF141210),
                    ),
                    center = center, radius = maxR,
                ),
                radius = maxR,
            )
            // body edge ring
            drawCircle(
                color = androidx.compose.ui.graphics.Color(0xFF34302C),
                radius = maxR - 1.dp.toPx(),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.dp.toPx()),
            )
            // tick marks around the rim
            val tickR = maxR * 0.96f
            // 96 ticks spaced 3.75 degrees apart cover the full 360 degrees.
            for (i in 0 until 96) {
                val angle = Math.toRadians(i * 3.75).toFloat()
                val x = cx + cos(angle) * tickR
                val y = cy + sin(angle) * tickR
                drawCircle(color = androidx.compose.ui.graphics.Color(0xFF4A453E), radius = 1.2.dp.toPx(), center = androidx.compose.ui.geometry.Offset(x, y))
            }
        }

        // Rotating disc with vinyl grooves + track bands + cues + center hub
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(8.dp)
                // Whole-platter gestures: drag = jog, tap = play/pause,
                // double tap = skip back (left half) / forward (right half).
                .pointerInput(dur, tracks) {
                    // The drag and tap detectors run as two sibling coroutines so both watch the
                    // same pointer stream at once.
                    coroutineScope {
                        launch {
                            // A drag starts from the live position. On release, `onSeek` gets the
                            // target and the position at that moment, and the offset is folded
                            // into `platterAngle` so the disc does not snap back. Cancel drops the
                            // offset without seeking, and the disc returns to its spin angle.
                            detectDragGestures(
                                onDragStart = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    isJogging = true
                                    jogTargetSec = livePos.value()
                                },
                                onDragEnd = {
                                    liveSeek.value(jogTargetSec, livePos.value())
                                    platterAngle = (platterAngle + jogAngleDelta) % 360f
                                    jogAngleDelta = 0f; isJogging = false
                                },
                                onDragCancel = { jogAngleDelta = 0f; isJogging = false },
                            ) { change, drag ->
                                change.consume()
                                // Only horizontal movement jogs, at 0.28 degrees per pixel; a 100
                                // px drag turns the disc 28 degrees.
                                jogAngleDelta += drag.x * 0.28f
                                // The target is rebuilt from the current live position on each
                                // move, so it drifts forward while playback runs. Example: 28
                                // degrees gives 28 / 360 * 30.5 ≈ 2.37 s ahead, clamped to between
                                // 0 and dur - 1.
                                jogTargetSec = computeJogTargetSec(livePos.value(), jogAngleDelta, dur)
                            }
                        }
                        launch {
                            // A single tap toggles play. A double tap skips 15 s back or forward,
                            // depending on which half was hit, and the composable-level scope
                            // clears the flash after 800 ms, even if this gesture block restarts.
                            detectTapGestures(
                                onTap = { liveTogglePlay.value() },
                                onDoubleTap = { offset ->
                                    val left = offset.x < size.width / 2
                                    liveSkip.value(if (left) -15 else 15)
                                    skipFlashLeft = left; jogToastDir = if (left) "REW" else "FWD"
                                    scope.launch { delay(800); jogToastDir = null }
                                },
                            )
                        }
                    }
                }
                .graphicsLayer { rotationZ = platterAngle + jogAngleDelta },
        ) {
            // Vinyl plate texture under the generated groove overlay.
            VinylPlateDisc(vinylAlbumId = setId, modifier = Modifier.matchParentSize())
            Canvas(modifier = Modifier.matchParentSize()) {
                // The label below fills 0.35 of the box, a radius of 0.35 of the half size, so
                // grooves start at 0.36 just outside it and end at 0.975 just inside the rim.
                val cx = size.width / 2; val cy = size.height / 2; val outerR = size.minDimension / 2 * 0.975f
                val innerR = size.minDimension / 2 * 0.36f
                // Groove rings, translucent so the plate texture still reads.
                var gr = innerR
                var gi = 0
                // Draws a ring every 1.8 px from the inner radius outward. Example: radii 72 to
                // 195 give about 69 rings.
                while (gr < outerR) {
                    drawCircle(
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.035f + (gi % 3) * 0.012f),
                        radius = gr, center = androidx.compose.ui.geometry.Offset(cx, cy),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(width = 0.7f),
                    )
                    gr += 1.8f; gi++
                }

                // Active track band (semi-transparent pink fill along its groove range)
                val active = tracks.getOrNull(activeIdx)
                // The band runs from the start radius, which is outer, in to the end radius, which
                // is inner. It is drawn as one stroke centred between them, with a 1.5 px minimum
                // width so very short tracks stay visible. Example: dur 3600, outer 200, inner 80,
                // track 0 to 600 s: radii 200 and 180, so mid is 190 and width is 20.
                if (active != null) {
                    val aR = radiusAt(dur, outerR, innerR, active.endSec)
                    val aStart = radiusAt(dur, outerR, innerR, active.startSec)
                    val mid = (aR + aStart) / 2
                    val thick = (aStart - aR).coerceAtLeast(1.5f)
                    drawCircle(
                        color = colors.pink.copy(alpha = 0.16f),
                        radius = mid,
                        center = androidx.compose.ui.geometry.Offset(cx, cy),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(width = thick),
                    )
                }
                // Track boundaries (skip the first, it starts at the record's edge)
                for (t in tracks.drop(1)) {
                    val r = radiusAt(dur, outerR, innerR, t.startSec)
                    // Tracks with `isId` set get a warmer, thicker boundary ring than the others.
                    val isId = t.isId
                    drawCircle(
                        color = if (isId) androidx.compose.ui.graphics.Color(0x8CFFE9A8) else androidx.compose.ui.graphics.Color(0x47FFFFFF),
                        radius = r,
                        center = androidx.compose.ui.geometry.Offset(cx, cy),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = if (isId) 3f else 2.2f,
                        ),
                    )
                }
                // Cue markers: one dot per cue at its groove radius, spread 14deg apart from the top.
                for ((i, cue) in cues.withIndex()) {
                    // Subtracting 90 degrees puts cue 0 at twelve o'clock, and later cues step
                    // clockwise. From cue 26 on, the steps pass 360 degrees and land near earlier
                    // dots.
                    val angle = Math.toRadians(i * 14.0 - 90).toFloat()
                    val r = radiusAt(dur, outerR, innerR, cue.momentSec)
                    val x = cx + cos(angle) * r
                    val y = cy + sin(angle) * r
                    // The dot radius grows with the widget width. A 600 px box gives 4.5 + 3 = 7.5
                    // px.
                    drawCircle(color = cue.color, radius = 4.5f * sizePx / 600f + 3f, center = androidx.compose.ui.geometry.Offset(x, y))
                }
                // outer rim
                drawCircle(color = androidx.compose.ui.graphics.Color.Black, radius = outerR, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 5f))
            }

            // Center label with optional cover art
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxSize(0.35f)
                    .clip(CircleShape)
                    .background(
                        if (!hasArt) androidx.compose.ui.graphics.Color(0xFFEFE9DC)
                        else androidx.compose.ui.graphics.Color.Black
                    )
                    .border(2.dp, androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.45f), CircleShape),
                contentAlignment = Alignment.TopStart,
            ) {
                // Cover art is cropped to fill the circle and dimmed with a 25% black layer so the
                // white catalogue text stays readable.
                if (hasArt) {
                    AsyncImage(model = coverUrl, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                    Box(modifier = Modifier.matchParentSize().background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.25f)))
                }
                // The label text pairs the catalogue number with the fixed 33⅓ speed mark. Dark
                // text sits on the cream label and white text sits on the art.
                Text(
                    "$catNo · 33⅓",
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                    color = if (!hasArt) androidx.compose.ui.graphics.Color(0xFF151311) else Color.White,
                    style = WLType.catNo.copy(fontSize = 7.5.sp),
                    textAlign = TextAlign.Center,
                )
            }
        }

        // spindle (drawn on top of the spinning disc through static overlay)
        Canvas(modifier = Modifier.matchParentSize().padding(8.dp)) {
            // conical highlight on top of the disc edge
            drawCircle(
                brush = Brush.sweepGradient(
                    colorStops = arrayOf(
                        0.0f to androidx.compose.ui.graphics.Color.Transparent,
                        0.10f to androidx.compose.ui.graphics.Color.White.copy(alpha = 0.07f),
                        0.18f to androidx.compose.ui.graphics.Color.Transparent,
                        0.55f to androidx.compose.ui.graphics.Color.Transparent,
                        0.60f to androidx.compose.ui.graphics.Color.White.copy(alpha = 0.05f),
                        0.65f to androidx.compose.ui.graphics.Color.Transparent,
                    ),
                    center = center,
                ),
            )
            // center spindle dot
            drawCircle(brush = Brush.radialGradient(colors = listOf(androidx.compose.ui.graphics.Color(0xFFDDDDDD), androidx.compose.ui.graphics.Color(0xFF777777)), center = center, radius = 5.dp.toPx()), radius = 5.dp.toPx(), center = center)
        }

        // Tonearm: shaft, angled needle head and pivot
        Canvas(modifier = Modifier.matchParentSize()) {
            // The pivot sits near the top-right corner. The arm is laid out straight down for 56%
            // of the height, then rotated clockwise about the pivot, so a larger angle swings the
            // needle further toward the centre.
            val cx = size.width * 0.94f
            val cy = size.height * 0.06f
            val armOuterLen = size.height * 0.56f
            val needleX = cx
            val needleY = cy + armOuterLen
            // Shaft and head share one rotation, so the head always stays at the tip of the shaft.
            withTransform({ rotate(armAnimated, androidx.compose.ui.geometry.Offset(cx, cy)) }) {
                // arm shaft (gradient bar)
                drawLine(
                    brush = Brush.horizontalGradient(listOf(androidx.compose.ui.graphics.Color(0xFFC9C3B8), androidx.compose.ui.graphics.Color(0xFF8A847B))),
                    start = androidx.compose.ui.geometry.Offset(cx, cy),
                    end = androidx.compose.ui.geometry.Offset(needleX, needleY),
                    strokeWidth = 5.5.dp.toPx(),
                )
                // needle head: filled body with an outline
                withTransform({ rotate(-18f, androidx.compose.ui.geometry.Offset(needleX, needleY)) }) {
                    // The head hangs below the needle point and is tilted a further -18 degrees
                    // around it.
                    val headW = 20.dp.toPx(); val headH = 30.dp.toPx()
                    val headTl = androidx.compose.ui.geometry.Offset(needleX - headW / 2, needleY)
                    drawRoundRect(
                        color = androidx.compose.ui.graphics.Color(0xFF1F1D1A),
                        topLeft = headTl,
                        size = androidx.compose.ui.geometry.Size(headW, headH),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx()),
                    )
                    // Redraws the same rectangle as a stroke, to outline the filled head.
                    drawRoundRect(
                        color = androidx.compose.ui.graphics.Color(0xFFBDB6AA),
                        topLeft = headTl,
                        size = androidx.compose.ui.geometry.Size(headW, headH),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx()),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.8.dp.toPx()),
                    )
                }
            }
            // pivot
            drawCircle(brush = Brush.radialGradient(listOf(androidx.compose.ui.graphics.Color(0xFF8A847B), androidx.compose.ui.graphics.Color(0xFF3A3631)), center = androidx.compose.ui.geometry.Offset(cx, cy), radius = 16.dp.toPx()), radius = 16.dp.toPx(), center = androidx.compose.ui.geometry.Offset(cx, cy))
        }

        // Jog-target readout
        if (isJogging) {
            // The offset from live playback picks the sign glyph. Example: target 120 with
            // position 150 shows "JOG −0:30".
            val delta = jogTargetSec - position()
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.84f), RoundedCornerShape(6.dp))
                    .border(1.dp, colors.yellow, RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "JOG ${if (delta < 0) "−" else "+"}${formatPlatterTime(abs(delta))}",
                    color = colors.yellow,
                    style = WLType.timecode.copy(fontSize = 13.sp),
                )
                // Shows the absolute target time and the 1-based index of the track it falls in.
                Text(
                    "${formatPlatterTime(jogTargetSec)} · T${activeIdx + 1}",
                    color = Color.White,
                    style = WLType.catNo,
                )
            }
        }

        // Skip flash indicator on the side that was tapped
        jogToastDir?.let { dir ->
            Box(
                modifier = Modifier
                    .align(if (skipFlashLeft) Alignment.CenterStart else Alignment.CenterEnd)
                    .padding(horizontal = 18.dp)
                    .size(68.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // `dir` is either "REW" or "FWD", set by the double-tap handler.
                Text(dir, color = Color.White, style = WLType.timecode.copy(fontSize = 14.sp))
            }
        }
    }
}

/**
 * Maps time linearly onto the groove: the start of the set is at the outer radius and the end is
 * at the inner one.
 */
private fun radiusAt(dur: Double, outerR: Float, innerR: Float, sec: Double): Float {
    // Clamping keeps out-of-range times on the groove. Example: 900 s of 3600 with radii 200 and
    // 80 gives t = 0.25 and radius 170.
    val t = (sec / dur).toFloat().coerceIn(0f, 1f)
    return outerR - t * (outerR - innerR)
}

/** Top-right tonearm sweep: start ~+7deg -> full sweep ~+29deg across duration. */
fun computeTonearmAngle(positionSec: Double, durationSec: Double): Float {
    // Position is taken as a clamped fraction of the duration, with the duration floored at 1 s.
    // Example: 1800 of 3600 gives 0.5, which maps to 18 degrees.
    val t = (positionSec / durationSec.coerceAtLeast(1.0)).toFloat().coerceIn(0f, 1f)
    return 7f + t * 22f
}

/** Drag of 360deg -> 30.5s jog, clamped to [0, dur-1]. */
fun computeJogTargetSec(startPosSec: Double, angleDeltaDeg: Float, durationSec: Double): Double =
    (startPosSec + (angleDeltaDeg / 360.0) * 30.5).coerceIn(0.0, (durationSec.coerceAtLeast(1.0) - 1.0).coerceAtLeast(0.0))

/**
 * Drops fractions and clamps negative values to zero. The hour field appears only from one hour
 * up. Example: 3725.9 s gives "1:02:05" and 65 s gives "1:05".
 */
fun formatPlatterTime(sec: Double): String {
    val s = sec.toLong().coerceAtLeast(0)
    val h = s / 3600
    // Minutes are taken within the hour, so they wrap at 60 when hours are shown.
    val m = (s % 3600) / 60
    val ss = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%d:%02d".format(m, ss)
}
