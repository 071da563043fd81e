/*
 * Builds and draws a synthetic three-band waveform for a set without analysing any audio. Track
 * timing from a tracklist, or an even split when there is none, becomes WaveformTrackSpan ranges.
 * synthesizeThreeBandWaveform turns those ranges into seeded low, mid and high levels per bucket,
 * so the same set id and spans always give the same shape. OverviewWaveform draws the levels
 * across the whole set or a zoomed window, adds overlays, and reports taps and drags through
 * onSeekToMs; a press held still for 400 ms switches it to a fine-scrub window from
 * computeFineScrubWindow. MiniCueWaveform draws the same levels in a small window that follows the
 * playhead.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.data.TracklistTrackResponse
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.mono
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Letters start at A in sorted order and wrap after as many letters as WL.cue has colours, so an
 * index equal to WL.cue.size gives A again; negative indexes are treated as 0.
 */
internal fun resolveCueLetter(index: Int): Char {
    return ('A'.code + (index.coerceAtLeast(0) % WL.cue.size)).toChar()
}

/**
 * Indexes wrap modulo the palette size and negatives clamp to 0, so any Int maps to a palette
 * entry.
 */
internal fun resolveCueColor(colorIndex: Int): Color =
    WL.cue[colorIndex.coerceAtLeast(0) % WL.cue.size]

/**
 * The index is wrapped the same way as in resolveCueColor, so the dark-text check matches the
 * colour that is actually drawn behind the letter.
 */
internal fun resolveCueBadgeTextColor(colorIndex: Int): Color {
    // Cue colour 2 gets dark text; all other cue colours use white.
    return if (colorIndex.coerceAtLeast(0) % WL.cue.size == 2) {
        Color(0xFF151311)
    } else {
        Color.White
    }
}

/**
 * Pins are sorted by timestamp before letters and colours are assigned, so the earliest pin is
 * always A with colour 0 whatever the input order. sortedBy is stable, so pins with equal
 * timestamps keep their list order. Negative timestamps are placed at 0.
 */
internal fun buildWaveformCueMarkers(pins: List<PinItem>): List<WaveformCueMarker> {
    if (pins.isEmpty()) return emptyList()
    return pins
        .sortedBy { it.timestamp_seconds }
        .mapIndexed { index, pin ->
            WaveformCueMarker(
                letter = resolveCueLetter(index),
                momentSec = pin.timestamp_seconds.toFloat().coerceAtLeast(0f),
                colorIndex = index % WL.cue.size,
            )
        }
}

/**
 * A known duration wins, floored at 60 s. Otherwise the length is estimated as the largest of 60,
 * the last valid track start plus four minutes, and the last pin plus one minute. Example:
 * durationSec 0, last track at 3000 s and last pin at 3300 s give max(60, 3240, 3360) = 3360.
 */
internal fun resolveEffectiveWaveformDurationSec(
    durationSec: Long,
    tracklist: TracklistResponse?,
    pins: List<PinItem> = emptyList(),
): Long {
    if (durationSec > 0L) return durationSec.coerceAtLeast(60L)
    // Only tracks whose hasValidTimestamp is true count; a null tracklist, or one with no valid
    // track, leaves 0, which drops that term.
    val lastTrackStart = tracklist?.tracks
        ?.asSequence()
        ?.filter { it.hasValidTimestamp }
        ?.map { it.effectiveTimestampSeconds }
        ?.maxOrNull()
        ?: 0L
    val lastPinStart = pins.asSequence()
        .map { it.timestamp_seconds.toLong().coerceAtLeast(0L) }
        .maxOrNull()
        ?: 0L
    return maxOf(
        60L,
        if (lastTrackStart > 0L) lastTrackStart + 4 * 60L else 0L,
        if (lastPinStart > 0L) lastPinStart + 60L else 0L,
    )
}

/**
 * Produces one span per track in tracklist order. Starts come from timestamps when any track has
 * one; otherwise the tracks split the duration evenly. Each span ends where the next one begins,
 * and mixSec is the lead-in drawn before a start.
 */
internal fun buildWaveformTrackSpans(
    tracklist: TracklistResponse?,
    durationSec: Long,
    defaultMixSec: Int = 45,
): List<WaveformTrackSpan> {
    // No pins are passed, so when durationSec is unknown the span range is estimated from track
    // timestamps alone.
    val effectiveDuration = resolveEffectiveWaveformDurationSec(durationSec, tracklist).toFloat()
    val tracks: List<TracklistTrackResponse> = tracklist?.tracks.orEmpty()
    if (tracks.isEmpty()) {
        // With no tracks the whole duration becomes a single span at position 1 with no mix, which
        // still gives the synthesizer a shape to fill.
        return listOf(WaveformTrackSpan(trackNumber = 1, startSec = 0f, endSec = effectiveDuration, mixSec = 0f, isId = false))
    }
    val hasUsableTimestamps = tracks.any { it.hasValidTimestamp }
    val estimatedStarts = FloatArray(tracks.size)
    if (hasUsableTimestamps) {
        // Starts are forced non-decreasing: a track without a valid timestamp inherits the running
        // start, and a timestamp earlier than the cursor is raised to it. Example: timestamps
        // [none, 120, none, 90] give starts [0, 120, 120, 120].
        var fallbackCursor = 0f
        tracks.forEachIndexed { index, track ->
            fallbackCursor = maxOf(
                when {
                    track.hasValidTimestamp -> track.effectiveTimestampSeconds.toFloat().coerceIn(0f, effectiveDuration)
                    else -> fallbackCursor
                },
                fallbackCursor,
            )
            estimatedStarts[index] = fallbackCursor
        }
    } else {
        // Even split: 600 s and 3 tracks give starts 0, 200 and 400.
        val slice = effectiveDuration / tracks.size
        tracks.indices.forEach { i -> estimatedStarts[i] = i * slice }
    }
    return tracks.mapIndexed { index, track ->
        val startSec = estimatedStarts[index]
        val nextStart = if (index < tracks.lastIndex) estimatedStarts[index + 1] else effectiveDuration
        // Every span lasts at least 1 s, so tracks sharing a start, as in the 120, 120, 120 case,
        // get 1-second spans that overlap the next one instead of zero-length spans.
        val endSecCandidate = maxOf(startSec + 1f, nextStart.coerceAtMost(effectiveDuration))
        // The mix is 45% of the gap since the previous start, capped at defaultMixSec: a 60 s gap
        // gives 27 s and a 300 s gap gives 45 s. The first track, any track starting at 0, tracks
        // sharing a start and evenly split lists get no mix.
        val fillerSec = if (index > 0) (startSec - estimatedStarts[index - 1]).coerceAtLeast(0f) else 0f
        val mixSec = if (index == 0 || startSec <= 0f || !hasUsableTimestamps) {
            0f
        } else {
            minOf(defaultMixSec.toFloat(), fillerSec * 0.45f).coerceAtLeast(0f)
        }
        WaveformTrackSpan(
            trackNumber = track.effectivePosition,
            startSec = startSec,
            endSec = endSecCandidate,
            mixSec = mixSec,
            isId = isIdTrack(track),
        )
    }
}

// 32-bit FNV-1a hash of the seed, masked to a non-negative Int.
internal fun deterministicHash(seed: String): Int {
    var h = 2166136261L
    for (ch in seed) {
        h = h xor ch.code.toLong()
        // The product of a 32-bit value and this 24-bit prime fits in a Long, and the mask wraps
        // it like unsigned 32-bit arithmetic.
        h = (h * 16777619L) and 0xFFFFFFFFL
    }
    return (h and 0x7FFFFFFF).toInt()
}

/**
 * Fills n buckets spread evenly over the duration, each sampled at its centre time. Every span
 * covering that time, including its mix-in lead, proposes band levels from a fixed envelope keyed
 * to how far through the span the time falls. Low and high keep the maximum across spans while mid
 * adds up, and then each band gets a small seeded jitter. The result depends only on setId,
 * duration, spans and bucket count.
 */
internal fun synthesizeThreeBandWaveform(
    setId: String,
    durationSec: Long,
    trackSpans: List<WaveformTrackSpan>,
    bucketCount: Int = 360,
): SynthesizedWaveform {
    // The floors of 32 buckets and 60 s keep the bucket width positive and match the 60 s floor
    // that OverviewWaveform applies before drawing.
    val n = bucketCount.coerceAtLeast(32)
    val dur = durationSec.coerceAtLeast(60L).toFloat()
    val spans = trackSpans.ifEmpty {
        listOf(WaveformTrackSpan(trackNumber = 1, startSec = 0f, endSec = dur, mixSec = 0f, isId = false))
    }
    val low = FloatArray(n)
    val mid = FloatArray(n)
    val high = FloatArray(n)
    // One generator serves every bucket and is read three times per bucket in band order, so the
    // jitter sequence is fixed for a setId; adding or reordering reads would shift every later
    // bucket.
    val rng = DeterministicRng("${setId}w")

    for (b in 0 until n) {
        // Bucket centres: with n 360 and 3600 s, bucket 0 samples 5 s and bucket 359 samples 3595
        // s.
        val tSec = ((b + 0.5f) / n) * dur
        var lo = 0f
        var md = 0f
        var hi = 0f
        spans.forEachIndexed sp@{ i, span ->
            val mixFrom = (span.startSec - span.mixSec).coerceAtLeast(0f)
            val mixTo = span.endSec
            // A span is active from startSec minus mixSec through endSec inclusive, so
            // neighbouring spans overlap during a mix and at shared boundaries.
            if (tSec < mixFrom || tSec > mixTo) return@sp
            val stable = (span.endSec - span.startSec).coerceAtLeast(1f)
            val u = ((tSec - span.startSec) / stable).coerceIn(0f, 1f)
            // The per-span seed lies in 0..0.99 and comes from the hash of setId and the span's
            // list index; it moves vocalIn between 0.42 and 0.52 of the span.
            val seed = deterministicHash("$setId$i") % 100 / 100f
            var l: Float
            var m: Float
            var h: Float
            // In the lead-in before the span starts, k ramps from 0 to 1 across the mix. Mid and
            // high rise with it, and low enters only in the second half. Example: start 300, mix
            // 45 and tSec 280 give k 0.556, l 0.078, m 0.194 and h 0.306.
            if (tSec < span.startSec) {
                val k = ((tSec - mixFrom) / span.mixSec.coerceAtLeast(1f)).coerceIn(0f, 1f)
                l = if (k > 0.5f) (k - 0.5f) * 1.4f else 0f
                m = k * 0.35f
                h = k * 0.55f
            } else {
                val vocalIn = 0.42f + seed * 0.1f
                val vocalOut = vocalIn + 0.12f
                // Branches are checked in order, so the u < 0.1 opening wins and u > 0.9 applies
                // only after the fixed zones miss. Example: span 100 to 400 s at tSec 250 gives u
                // 0.5; with seed 0.3, vocalIn is 0.45 and vocalOut 0.57, so low drops to 0.04 and
                // h is 0.35 + (0.05 / 0.12) × 0.6 = 0.6.
                when {
                    u < 0.1f -> {
                        l = 0.35f + u * 4f
                        m = 0.3f
                        h = 0.35f
                    }
                    u in vocalIn..<vocalOut -> {
                        l = 0.04f
                        m = 0.85f
                        h = 0.35f + ((u - vocalIn) / (vocalOut - vocalIn)) * 0.6f
                    }
                    // A band 0.04 wide right after vocalOut sets all three levels near full.
                    u in vocalOut..<(vocalOut + 0.04f) -> {
                        l = 1f
                        m = 0.9f
                        h = 1f
                    }
                    u > 0.9f -> {
                        l = 0.6f
                        m = 0.35f
                        h = 0.4f
                    }
                    else -> {
                        l = 1f
                        m = 0.55f
                        h = 0.5f
                    }
                }
            }
            val nextSpan = spans.getOrNull(i + 1)
            // While the next span is mixing in, this span's low is faded. It is untouched for the
            // first half of that overlap, then scaled by k × 1.3 down to 0 at the next start and
            // beyond, so the two lows hand over instead of stacking.
            if (nextSpan != null && nextSpan.mixSec > 0f && tSec > nextSpan.startSec - nextSpan.mixSec) {
                val k = (1f - ((tSec - (nextSpan.startSec - nextSpan.mixSec)) / nextSpan.mixSec)).coerceIn(0f, 1f)
                l *= if (k > 0.5f) 1f else k * 1.3f
            }
            // Spans flagged isId get a brighter mid and high; values above 1 here are clamped
            // later.
            if (span.isId) {
                m *= 1.15f
                h *= 1.1f
            }
            // Low and high take the loudest active span, while mid gains 0.8 of each active span's
            // level up to 1, so overlaps thicken the mid band.
            lo = max(lo, l)
            md = min(1f, md + m * 0.8f)
            hi = max(hi, h)
        }
        // Each band is scaled by 0.9 plus 0.14 times the next generator value, then mid by a
        // further 0.85 and high by 0.8, and the result is clamped to 0..1.
        low[b] = min(1f, lo * (0.9f + rng.nextFloat() * 0.14f)).coerceIn(0f, 1f)
        mid[b] = min(1f, md * (0.9f + rng.nextFloat() * 0.14f) * 0.85f).coerceIn(0f, 1f)
        high[b] = min(1f, hi * (0.9f + rng.nextFloat() * 0.14f) * 0.8f).coerceIn(0f, 1f)
    }
    return SynthesizedWaveform(low = low, mid = mid, high = high)
}

/**
 * Maps a tap x inside a widget of width widthPx onto the visible window, then clamps the result to
 * the set. Example: tapX 150, width 300 and a 60 to 240 s window give 150 s, returned as 150000
 * ms. Zero width or zero duration returns 0, and windows narrower than 1 s are treated as 1 s.
 */
internal fun computeWaveformSeekPositionMs(
    tapX: Float,
    widthPx: Float,
    windowStartSec: Float,
    windowEndSec: Float,
    totalDurationSec: Long,
): Long {
    if (widthPx <= 0f || totalDurationSec <= 0L) return 0L
    val fraction = (tapX / widthPx).coerceIn(0f, 1f)
    val windowSec = (windowEndSec - windowStartSec).coerceAtLeast(1f)
    val targetSec = (windowStartSec + fraction * windowSec).coerceIn(0f, totalDurationSec.toFloat())
    return (targetSec * 1000f).toLong().coerceIn(0L, totalDurationSec * 1000L)
}

/**
 * Centres a window of windowSec on the anchor and, at the end of the set, slides the window back
 * inside 0..duration instead of shrinking it. Example with 3600 s: anchor 30 gives 0 to 180, and
 * anchor 3550 gives 3420 to 3600. A 100 s set is shorter than the window, so the window becomes
 * the whole set, 0 to 100.
 */
internal fun computeFineScrubWindow(
    anchorSec: Float,
    totalDurationSec: Long,
    windowSec: Float = 180f,
): Pair<Float, Float> {
    val dur = totalDurationSec.coerceAtLeast(60L).toFloat()
    val win = minOf(windowSec, dur)
    var start = (anchorSec - win / 2f).coerceAtLeast(0f)
    var end = start + win
    if (end > dur) {
        end = dur
        start = (dur - win).coerceAtLeast(0f)
    }
    return start to end
}

/**
 * Draws the full-set waveform with its overlays and turns presses into seeks. fraction holds the
 * scrub marker as a 0..1 share of the visible window, or null when nothing is pressed, and drives
 * the preview label, the yellow marker line and the footer hint. The fine window states replace
 * the 0..duration view only while fineScrubActive is true.
 */
@Composable
internal fun OverviewWaveform(
    setId: String,
    durationSec: Long,
    trackSpans: List<WaveformTrackSpan>,
    cueMarkers: List<WaveformCueMarker> = emptyList(),
    playedSec: Float? = null,
    onSeekToMs: (Long) -> Unit,
    modifier: Modifier = Modifier,
    waveformHeight: Dp = 62.dp,
    showFooter: Boolean = true,
    enableFineScrub: Boolean = false,
    formatFineLabel: ((sec: Float) -> String?)? = null,
) {
    val palette = LocalWhiteLabelColors.current
    val haptics = LocalHapticFeedback.current
    val totalDurationSec = durationSec.coerceAtLeast(60L)
    val duration = totalDurationSec.toFloat()
    // The waveform is rebuilt only when setId, the floored duration or the span list changes, so
    // recompositions for playback progress reuse it.
    val waveform = remember(setId, totalDurationSec, trackSpans) {
        synthesizeThreeBandWaveform(setId, totalDurationSec, trackSpans, bucketCount = 360)
    }
    // The gesture coroutine outlives recompositions, so it calls the latest onSeekToMs through
    // this state rather than the lambda captured when the coroutine started.
    val currentOnSeek by rememberUpdatedState(onSeekToMs)
    // Scrub state is keyed on setId, so switching sets drops any marker and fine window in
    // progress; fineWindowEnd starts at the duration seen at that moment.
    val fraction = remember(setId) { mutableStateOf<Float?>(null) }
    val fineScrubActive = remember(setId) { mutableStateOf(false) }
    val fineWindowStart = remember(setId) { mutableStateOf(0f) }
    val fineWindowEnd = remember(setId) { mutableStateOf(duration) }

    // Everything drawn below maps seconds through viewStart and viewSpan, so flipping
    // fineScrubActive zooms the bars, ticks, cues and playhead together; the 1 s floor keeps the
    // division finite.
    val viewStart = if (fineScrubActive.value) fineWindowStart.value else 0f
    val viewEnd = if (fineScrubActive.value) fineWindowEnd.value else duration
    val viewSpan = (viewEnd - viewStart).coerceAtLeast(1f)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.booth)
            .padding(horizontal = 10.dp, vertical = 10.dp),
    ) {
        // The top preview label appears only while a press is active, and only when fine scrub is
        // enabled or the footer, which otherwise shows the scrub time, is hidden. previewSec
        // converts the window-relative fraction back into set seconds.
        if (fraction.value != null && (enableFineScrub || !showFooter)) {
            val previewSec = (viewStart + (fraction.value ?: 0f) * viewSpan).coerceIn(0f, duration)
            val tag = if (fineScrubActive.value) "FINE · " else ""
            val previewLabel = formatFineLabel?.invoke(previewSec)?.let { " · $it" }.orEmpty()
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "$tag${formatDeckTime((previewSec * 1000f).toLong())}$previewLabel",
                    style = WLType.catNo.copy(fontSize = 10.5.sp),
                    color = palette.yellow,
                    maxLines = 1,
                )
            }
        }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(waveformHeight)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF070707))
                .pointerInput(setId, totalDurationSec, enableFineScrub) {
                    val slop = viewConfiguration.touchSlop
                    awaitEachGesture {
                        var fineTimer: Job? = null
                        var fineActive = false
                        // The first down is taken in the Initial pass, so the strip sees the press
                        // before the cue badge boxes placed inside it.
                        val down = awaitFirstDown(pass = PointerEventPass.Initial)
                        val downPos = down.position
                        // scrubStartSec maps the press point across the whole set, not the current
                        // view; the hold timer centres the fine window on it.
                        val scrubStartSec = ((downPos.x / size.width) * duration).coerceIn(0f, duration)
                        var dragDx = 0f
                        var lastX = downPos.x

                        // Converts an x position to seconds and reports it. In fine mode x maps
                        // inside the fine window and fraction stays window-relative. Otherwise x
                        // maps over the whole set and the fine window is re-centred on that
                        // second, though the window is shown only once fineScrubActive becomes
                        // true.
                        fun seekAtX(x: Float) {
                            val fractionAtX = (x / size.width).coerceIn(0f, 1f)
                            if (fineActive) {
                                val windowSpan = (fineWindowEnd.value - fineWindowStart.value).coerceAtLeast(1f)
                                val sec = (fineWindowStart.value + fractionAtX * windowSpan).coerceIn(0f, duration)
                                currentOnSeek((sec * 1000f).toLong().coerceIn(0L, totalDurationSec * 1000L))
                                fraction.value = ((sec - fineWindowStart.value) / windowSpan).coerceIn(0f, 1f)
                            } else {
                                val sec = (fractionAtX * duration).coerceIn(0f, duration)
                                val (winStart, winEnd) = computeFineScrubWindow(sec, totalDurationSec)
                                fineWindowStart.value = winStart
                                fineWindowEnd.value = winEnd
                                currentOnSeek((sec * 1000f).toLong().coerceIn(0L, totalDurationSec * 1000L))
                                fraction.value = fractionAtX
                            }
                        }

                        // Follows only the pointer that started the gesture until it lifts,
                        // seeking and consuming on every event. Once the total horizontal drift
                        // passes the touch slop before fine mode starts, the hold timer is
                        // cancelled, so a drag stays a coarse scrub.
                        suspend fun AwaitPointerEventScope.awaitDragContinuation() {
                            while (true) {
                                val event = awaitPointerEvent()
                                val change = event.changes.find { it.id == down.id } ?: continue
                                if (!change.pressed) {
                                    break
                                }
                                val delta = change.positionChange()
                                dragDx += delta.x
                                lastX = change.position.x
                                if (enableFineScrub && !fineActive && abs(dragDx) > slop) {
                                    fineTimer?.cancel()
                                    fineTimer = null
                                }
                                seekAtX(change.position.x)
                                change.consume()
                            }
                        }

                        // Without fine scrub a press is a plain tap-or-drag seek: it seeks at the
                        // down point, follows the drag, then clears the marker.
                        if (!enableFineScrub) {
                            fraction.value = (downPos.x / size.width).coerceIn(0f, 1f)
                            seekAtX(downPos.x)
                            down.consume()
                            awaitDragContinuation()
                            fraction.value = null
                            return@awaitEachGesture
                        }

                        // Holding still switches to a zoomed fine-scrub window around the touch point.
                        fineTimer = CoroutineScope(Dispatchers.Main).launch {
                            // If no drift cancels the timer within 400 ms, it sets both the
                            // gesture-local flag that seekAtX reads and the state that redraws the
                            // view. It then centres a window on the press point, vibrates, and
                            // reseeks at the latest x so the position and marker are recalculated
                            // in window terms.
                            delay(400L)
                            fineActive = true
                            fineScrubActive.value = true
                            val (winStart, winEnd) = computeFineScrubWindow(scrubStartSec, totalDurationSec)
                            fineWindowStart.value = winStart
                            fineWindowEnd.value = winEnd
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            seekAtX(lastX)
                        }

                        // This first seek runs before the timer can fire, so it always uses
                        // whole-set mapping.
                        fraction.value = (downPos.x / size.width).coerceIn(0f, 1f)
                        seekAtX(downPos.x)
                        down.consume()

                        try {
                            awaitDragContinuation()
                        } finally {
                            fineTimer?.cancel()
                        }

                        // On release the timer is cancelled if it has not fired, and all
                        // fine-scrub state is reset, so the next gesture starts in whole-set mode.
                        fineTimer?.cancel()
                        fineTimer = null
                        fraction.value = null
                        fineActive = false
                        fineScrubActive.value = false
                    }
                },
        ) {
            val density = LocalDensity.current
            // widthPx is floored at 1 so the badge clamp below always works with a positive width.
            val widthPx = with(density) { maxWidth.toPx() }.coerceAtLeast(1f)
            val markerSize = 12.dp
            val markerSizePx = with(density) { markerSize.toPx() }
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                // Bars are centred in the height minus a 5 dp strip, which leaves room at the
                // bottom for the mix ramps; amp is at least 4 px so bars still show on very short
                // strips.
                val mid = (h - 5.dp.toPx()) / 2f
                val amp = (mid - 2f).coerceAtLeast(4f)
                // Times outside the view give x values outside 0..w, which the drawing below clips
                // or skips.
                fun secToX(sec: Float): Float = ((sec - viewStart) / viewSpan * w)

                val idTick = 6.dp.toPx()
                // ID spans get a faint fill plus 45° hatching. Each line would run from (dx, h) up
                // to (dx + h, 0), and its end points are recomputed to clip it to x0..x1. Starting
                // dx at x0 − h lets the first lines already cross the left edge, and lines repeat
                // every 6 dp.
                trackSpans.forEach { span ->
                    if (!span.isId) return@forEach
                    val x0 = secToX(span.startSec).coerceIn(0f, w)
                    val x1 = secToX(span.endSec).coerceIn(0f, w)
                    if (x1 <= x0) return@forEach
                    drawRect(
                        color = Color.White.copy(alpha = 0.06f),
                        topLeft = Offset(x0, 0f),
                        size = Size(x1 - x0, h),
                    )
                    var dx = x0 - h
                    while (dx < x1) {
                        val tx0 = max(x0, dx)
                        val ty0 = h - max(0f, x0 - dx)
                        val tx1 = min(x1, dx + h)
                        val ty1 = max(0f, (dx + h) - x1)
                        drawLine(
                            color = Color.White.copy(alpha = 0.14f),
                            start = Offset(tx0, ty0),
                            end = Offset(tx1, ty1),
                            strokeWidth = 1f,
                        )
                        dx += idTick
                    }
                }

                // Roughly one bar per 2.2 px, with at least 72 and never more than the bucket
                // count: a 660 px width gives 300 bars and 1000 px gives 360. Each bar reads the
                // bucket under its centre time, so in a zoomed window neighbouring bars can show
                // the same bucket.
                val bars = min(waveform.bucketCount, max(72, (w / 2.2f).roundToInt()))
                val slot = w / bars.toFloat()
                val barWidth = max(1f, slot * 0.86f)
                for (i in 0 until bars) {
                    val tSec = ((i + 0.5f) / bars.toFloat()) * viewSpan + viewStart
                    val b = floor((tSec / duration) * waveform.bucketCount)
                        .toInt()
                        .coerceIn(0, waveform.bucketCount - 1)
                    // Bars later than playedSec are faded to 38% alpha, so the played part reads
                    // at full strength.
                    val dim = playedSec != null && tSec > playedSec
                    val alpha = if (dim) 0.38f else 1f
                    val l = waveform.low[b]
                    val m = waveform.mid[b]
                    val hi = waveform.high[b]
                    val x = i * slot
                    // The three layers are drawn widest first, each centred on mid: low at no less
                    // than 0.8 of mid at full amplitude, then mid at 0.62, then high at 0.3.
                    val loH = max(l, m * 0.8f) * amp
                    drawRect(
                        color = palette.waveLow.copy(alpha = alpha),
                        topLeft = Offset(x, mid - loH),
                        size = Size(barWidth, loH * 2f),
                    )
                    val mdH = m * amp * 0.62f
                    drawRect(
                        color = palette.waveMid.copy(alpha = alpha),
                        topLeft = Offset(x, mid - mdH),
                        size = Size(barWidth, mdH * 2f),
                    )
                    val trH = hi * amp * 0.3f
                    drawRect(
                        color = palette.waveHigh.copy(alpha = 0.95f * alpha),
                        topLeft = Offset(x, mid - trH),
                        size = Size(barWidth, trH * 2f),
                    )
                }

                val tickH = 3.dp.toPx()
                val playheadH = 5.dp.toPx()
                // For each span, a yellow ramp along the bottom covers its mix lead, clipped to
                // the view, and a short white tick marks its start unless that start lies within 1
                // px of an edge.
                trackSpans.forEach { span ->
                    val xMid = secToX(span.startSec)
                    if (span.mixSec > 0f) {
                        val fx = secToX((span.startSec - span.mixSec).coerceAtLeast(0f)).coerceIn(0f, w)
                        val tx = xMid.coerceIn(0f, w)
                        if (tx > fx) {
                            drawRect(
                                color = palette.yellow.copy(alpha = 0.65f),
                                topLeft = Offset(fx, h - tickH - 1f),
                                size = Size((tx - fx).coerceAtLeast(1.5f), tickH),
                            )
                        }
                    }
                    if (xMid > 1f && xMid < w - 1f) {
                        drawRect(
                            color = Color.White.copy(alpha = 0.58f),
                            topLeft = Offset(xMid, 0f),
                            size = Size(1.dp.toPx(), playheadH),
                        )
                    }
                }

                // Cue lines are drawn full height only inside the view; the lettered badges are
                // separate composables placed after the Canvas.
                cueMarkers.forEach { cue ->
                    val cx = secToX(cue.momentSec)
                    if (cx in 0f..w) {
                        drawRect(
                            color = resolveCueColor(cue.colorIndex),
                            topLeft = Offset(cx - 0.8.dp.toPx(), 0f),
                            size = Size(1.8.dp.toPx(), h),
                        )
                    }
                }

                // No playhead is drawn at 0 or null; otherwise a 2 dp line with a downward
                // triangle at the top marks it.
                if (playedSec != null && playedSec > 0f) {
                    val psx = secToX(playedSec.coerceIn(0f, duration))
                    if (psx in 0f..w) {
                        drawRect(
                            color = Color.White,
                            topLeft = Offset(psx - 1.dp.toPx(), 0f),
                            size = Size(2.dp.toPx(), h),
                        )
                        val half = 4.5.dp.toPx()
                        val tri = 5.5.dp.toPx()
                        val path = Path().apply {
                            moveTo(psx - half, 0f)
                            lineTo(psx + half, 0f)
                            lineTo(psx, tri)
                            close()
                        }
                        drawPath(path, color = Color.White)
                    }
                }

                // fraction is already relative to the visible window, so it scales directly to the
                // width.
                val scrubFraction = fraction.value
                if (scrubFraction != null) {
                    val sx = scrubFraction * w
                    drawRect(
                        color = palette.yellow,
                        topLeft = Offset(sx - 1.dp.toPx(), 0f),
                        size = Size(2.dp.toPx(), h),
                    )
                }
            }

            // Badges sit outside the Canvas as offset boxes so they can hold Text. A badge's left
            // edge starts at the cue x and is pulled back where needed so the whole 12 dp badge
            // stays inside the strip.
            cueMarkers.forEach { cue ->
                if (cue.momentSec < viewStart || cue.momentSec > viewEnd) return@forEach
                val xRatio = ((cue.momentSec - viewStart) / viewSpan).coerceIn(0f, 1f)
                val markerX = (xRatio * widthPx).coerceIn(0f, (widthPx - markerSizePx).coerceAtLeast(0f))
                Box(
                    modifier = Modifier
                        .offset { IntOffset(markerX.roundToInt(), 0) }
                        .size(markerSize)
                        .background(resolveCueColor(cue.colorIndex), RoundedCornerShape(2.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = cue.letter.toString(),
                        color = resolveCueBadgeTextColor(cue.colorIndex),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = mono,
                        lineHeight = 9.sp,
                    )
                }
            }
        }

        // The footer shows the start time, the scrub time while pressed or a hint string while
        // idle, and the total duration.
        if (showFooter) {
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val footerTextStyle = WLType.catNo.copy(fontSize = 10.sp)
                Text(
                    "0:00",
                    color = palette.boothInk2,
                    style = footerTextStyle,
                )
                val frac = fraction.value
                val hintText = frac?.let { formatDeckTime(((viewStart + it * viewSpan).coerceIn(0f, duration) * 1000f).toLong()) }
                    ?: stringResource(R.string.wl_set_wave_hint)
                Text(
                    hintText,
                    color = if (frac != null) palette.yellow else palette.boothInk2,
                    style = footerTextStyle,
                )
                Text(
                    formatDeckTime(totalDurationSec * 1000L),
                    color = palette.boothInk2,
                    style = footerTextStyle,
                )
            }
        }
    }
}

/**
 * Draws a small strip of the same synthesized waveform for a window of up to 120 s starting 60 s
 * before playedSec, with a shaded trail over the last 12 s and a playhead line. It takes no input
 * and does not dim played bars.
 */
@Composable
internal fun MiniCueWaveform(
    setId: String,
    durationSec: Long,
    trackSpans: List<WaveformTrackSpan>,
    playedSec: Float,
    playheadColor: Color,
    modifier: Modifier = Modifier,
) {
    val palette = LocalWhiteLabelColors.current
    val totalDurationSec = durationSec.coerceAtLeast(60L)
    val duration = totalDurationSec.toFloat()
    val waveform = remember(setId, totalDurationSec, trackSpans) {
        synthesizeThreeBandWaveform(setId, totalDurationSec, trackSpans, bucketCount = 360)
    }
    // Example: playedSec 30 gives 0 to 120 with the playhead at 25% of the width; playedSec 3590
    // in a 3600 s set gives 3530 to 3600, a 70 s span with the playhead at 60/70 of the width. The
    // 10 s span floor keeps the mapping defined near the end.
    val viewStart = (playedSec - 60f).coerceAtLeast(0f)
    val viewEnd = (viewStart + 120f).coerceAtMost(duration)
    val viewSpan = (viewEnd - viewStart).coerceAtLeast(10f)

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(26.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFF0A0A0A)),
    ) {
        val w = size.width
        val h = size.height
        val mid = h / 2f
        val amp = (mid - 1.5f).coerceAtLeast(3f)
        // A fixed 84 bars are drawn whatever the width; bars whose time falls outside the set are
        // skipped.
        val bars = 84
        val slot = w / bars
        val barWidth = max(1f, slot * 0.84f)
        for (i in 0 until bars) {
            val tSec = ((i + 0.5f) / bars) * viewSpan + viewStart
            if (tSec in 0f..duration) {
                val b = floor((tSec / duration) * waveform.bucketCount)
                    .toInt()
                    .coerceIn(0, waveform.bucketCount - 1)
                val x = i * slot
                val l = waveform.low[b]
                val m = waveform.mid[b]
                val hi = waveform.high[b]
                val loH = max(l, m * 0.8f) * amp
                drawRect(
                    color = palette.waveLow,
                    topLeft = Offset(x, mid - loH),
                    size = Size(barWidth, loH * 2f),
                )
                val mdH = m * amp * 0.62f
                drawRect(
                    color = palette.waveMid,
                    topLeft = Offset(x, mid - mdH),
                    size = Size(barWidth, mdH * 2f),
                )
                val trH = hi * amp * 0.3f
                drawRect(
                    color = palette.waveHigh,
                    topLeft = Offset(x, mid - trH),
                    size = Size(barWidth, trH * 2f),
                )
            }
        }
        // trail is the playhead x. trailStart is 12 s earlier or the view start, whichever is
        // later, so the highlight is shorter near the start of the set.
        val trail = ((playedSec - viewStart) / viewSpan).coerceIn(0f, 1f) * w
        val trailStart = ((max(playedSec - 12f, viewStart) - viewStart) / viewSpan).coerceIn(0f, 1f) * w
        if (trail > trailStart) {
            drawRect(
                color = Color.White.copy(alpha = 0.18f),
                topLeft = Offset(trailStart, 0f),
                size = Size(trail - trailStart, h),
            )
        }
        // The playhead is drawn at trail even when trail is clamped to an edge.
        val hx = trail
        drawRect(
            color = playheadColor,
            topLeft = Offset(hx - 1.dp.toPx(), 0f),
            size = Size(2.dp.toPx(), h),
        )
    }
}
