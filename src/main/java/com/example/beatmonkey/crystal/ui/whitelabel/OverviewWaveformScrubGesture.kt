/*
 * Tracks one pointer over the overview waveform, moves a ghost marker with the finger, and seeks
 * once when the finger is released. While it runs, the gesture writes to shared Compose state:
 * ghostFraction, the fine window bounds and fineScrubActive. The ghost marker and the fine
 * indicator are cleared when the loop ends. When fine scrub is enabled, lifting the finger upward
 * by fineThresholdPx changes the seek range from the whole duration to a window from
 * computeFineScrubWindow. computeWaveformSeekPositionMs turns the release position into
 * milliseconds, and the result goes to whatever callback currentOnSeek holds at that moment.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class OverviewWaveformScrubGesture(
    private val enableFineScrub: Boolean,
    private val safeDurationF: Float,
    private val touchSlop: Float,
    private val fineThresholdPx: Float,
    private val safeDurationSec: Long,
    private val haptic: HapticFeedback,
    private val ghostFraction: MutableState<Float?>,
    private val fineWindowStart: MutableState<Float>,
    private val fineWindowEnd: MutableState<Float>,
    private val fineScrubActive: MutableState<Boolean>,
    private val currentOnSeek: State<(Long) -> Unit>,
) {
    /**
     * Scrub gesture for the overview waveform.
     *
     * * `dragging` starts `true` when [enableFineScrub] is on.
     * * `fineActive` arms the fine window and fires haptic once on engage,
     *   and falls back to the full range on disengage.
     * * `lastPx` is captured per event and on release, so the release seek
     *   lands at the finger position.
     */
    internal suspend fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown()
        // Width is clamped to at least 1, so every fraction below divides safely even before
        // layout gives a real size.
        val width = size.width.toFloat().coerceAtLeast(1f)
        ghostFraction.value = (down.position.x / width).coerceIn(0f, 1f)
        var lastPx = down.position.x
        var dragging = enableFineScrub
        var fineActive = false
        var seekOnRelease = false
        // Window used by the release seek; initialised to the full range.
        var capturedWindowStart = 0f
        var capturedWindowEnd = safeDurationF
        while (true) {
            val event = awaitPointerEvent()
            // The gesture ends, without a seek, once the original pointer no longer appears in an
            // event.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                // Pointer-up: seek at the finger position unless the change was
                // consumed; fine scrub always seeks.
                if (!change.isConsumed || enableFineScrub) {
                    lastPx = change.position.x
                    seekOnRelease = true
                }
                break
            }
            // In normal scrub, a move consumed by another handler cancels the gesture with no
            // seek; fine scrub ignores consumption.
            if (change.isConsumed && !enableFineScrub) break
            val dx = change.position.x - down.position.x
            val dy = change.position.y - down.position.y
            if (!enableFineScrub && !dragging) {
                // Before dragging starts, a mostly vertical move past the slop abandons the
                // gesture, e.g. dx 3 and dy 20 with slop 8 breaks out.
                if (kotlin.math.abs(dy) > touchSlop && kotlin.math.abs(dy) > kotlin.math.abs(dx)) break
                if (kotlin.math.abs(dx) > touchSlop) dragging = true
            }
            if (enableFineScrub) {
                // Fine mode is measured upward from the down point: with a threshold of 48, moving
                // from y 300 to y 250 gives 50 and engages.
                val isFine = (down.position.y - change.position.y) >= fineThresholdPx
                if (isFine && !fineActive) {
                    // Engage fine: arm the window once and signal it with a haptic.
                    val approxTargetMs =
                        (lastPx / width).coerceIn(0f, 1f) * safeDurationF
                    val (fWindowStartMs, fWindowEndMs) =
                        computeFineScrubWindow(approxTargetMs, safeDurationSec)
                    capturedWindowStart = fWindowStartMs
                    capturedWindowEnd = fWindowEndMs
                    fineWindowStart.value = fWindowStartMs
                    fineWindowEnd.value = fWindowEndMs
                    fineScrubActive.value = true
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    fineActive = true
                } else if (!isFine && fineActive) {
                    // Disengage fine: fall back to the full range and clear the
                    // indicator.
                    capturedWindowStart = 0f
                    capturedWindowEnd = safeDurationF
                    fineScrubActive.value = false
                    fineActive = false
                }
            }
            // Follow the finger with the ghost marker.
            lastPx = change.position.x
            ghostFraction.value = (lastPx / width).coerceIn(0f, 1f)
            // Normal scrub consumes only once the slop is crossed; fine scrub
            // always consumes.
            if (dragging || enableFineScrub) change.consume()
        }
        // Runs after every break from the loop, so neither the marker nor the fine indicator
        // outlives the gesture.
        ghostFraction.value = null
        fineScrubActive.value = false
        if (seekOnRelease) {
            // Map lastPx through the captured window (the full range unless
            // fine scrub was engaged).
            val posMs = computeWaveformSeekPositionMs(
                lastPx, width,
                capturedWindowStart, capturedWindowEnd,
                safeDurationSec
            )
            // The callback is read from State at call time, so the most recently supplied seek
            // handler is the one invoked.
            currentOnSeek.value(posMs)
        }
    }
}
