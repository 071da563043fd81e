/*
 * Runs one pointer gesture for a track row. It waits for a press, follows that pointer, and claims
 * the drag only once movement passes touch slop and is mostly horizontal. During a swipe it
 * consumes each change and keeps a clamped drag offset that the row's Animatable snaps to. It also
 * gives haptic feedback once per threshold crossing. On release it stores the end time, lets the
 * final offset pick an outcome that fires the left or right callback, and animates the row back to
 * zero.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.trackRowSwipeGesture(
    touchSlop: Float,
    maxDragPx: Float,
    coroutineScope: CoroutineScope,
    thresholdPx: Float,
    haptic: HapticFeedback,
    spotifyOnRight: Boolean,
    currentOnSwipeLeft: State<(() -> Unit)?>,
    currentOnSwipeRight: State<(() -> Unit)?>,
    offsetX: Animatable<Float, AnimationVector1D>,
    lastSwipeEndedAtMs: MutableLongState,
) {
    // With requireUnconsumed = false, the gesture still starts when a press was already consumed.
    val down = awaitFirstDown(requireUnconsumed = false)
    var accX = 0f
    var accY = 0f
    var isSwipe = false
    var hapticFired = false

    var dragOffsetPx = 0f

    while (true) {
        val event = awaitPointerEvent()
        // Falls back to any pointer in the event if the original one is absent.
        val tracked = event.changes.firstOrNull { it.id == down.id }
            ?: event.changes.firstOrNull()
        // A release or no pointer ends the loop, and a swipe in progress then resolves below.
        if (tracked == null || !tracked.pressed) break

        // Another handler took the pointer: abandon the gesture without an outcome.
        if (tracked.isConsumed) {
            if (isSwipe) coroutineScope.launch { offsetX.animateTo(0f) }
            isSwipe = false
            break
        }

        val delta = tracked.positionChange()
        accX += delta.x
        accY += delta.y

        if (!isSwipe) {
            val travel = hypot(accX, accY)
            // Slop is checked on the combined distance, so accX 6 and accY 8 give a travel of 10.
            if (travel > touchSlop) {
                // Only a clearly horizontal movement starts a swipe; anything else gives up.
                val horizontalIntent = abs(accX) > abs(accY) * 1.15f
                // With accX 12 and accY 10, the bound is 11.5, so the movement counts as
                // horizontal.
                if (horizontalIntent) {
                    isSwipe = true
                    tracked.consume()
                    // The first offset uses the whole accumulated X, so the row jumps to where the
                    // finger already is.
                    dragOffsetPx = clampTrackSwipeOffset(
                        accX,
                        currentOnSwipeLeft.value != null,
                        currentOnSwipeRight.value != null,
                        maxDragPx,
                    )
                    // snapTo suspends and the restricted pointer scope cannot call it directly, so
                    // it is launched instead.
                    coroutineScope.launch { offsetX.snapTo(dragOffsetPx) }
                } else {
                    break
                }
            }
        } else {
            tracked.consume()
            dragOffsetPx = clampTrackSwipeOffset(
                dragOffsetPx + delta.x,
                currentOnSwipeLeft.value != null,
                currentOnSwipeRight.value != null,
                maxDragPx,
            )
            val pastThreshold = abs(dragOffsetPx) >= thresholdPx
            // hapticFired is reset once the offset falls back under the threshold, so each
            // crossing gives feedback once.
            if (pastThreshold && !hapticFired) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                hapticFired = true
            } else if (!pastThreshold) {
                hapticFired = false
            }
            coroutineScope.launch { offsetX.snapTo(dragOffsetPx) }
        }
    }

    if (isSwipe) {
        // Stamped whenever a swipe finishes, whether or not it triggers an action.
        lastSwipeEndedAtMs.longValue = SystemClock.uptimeMillis()
        when (resolveTrackSwipeOutcome(dragOffsetPx, thresholdPx, spotifyOnRight)) {
            TrackSwipeOutcome.SHARE_TRACK -> currentOnSwipeLeft.value?.invoke()
            TrackSwipeOutcome.SPOTIFY_SEARCH -> currentOnSwipeRight.value?.invoke()
            TrackSwipeOutcome.NONE -> Unit
        }
        // The row returns to zero after every swipe, whatever the outcome.
        coroutineScope.launch { offsetX.animateTo(0f) }
    }
}
