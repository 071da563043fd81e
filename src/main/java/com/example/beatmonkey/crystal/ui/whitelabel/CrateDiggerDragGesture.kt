/*
 * Turns one press on the crate into either a drag-and-fling or a tap. A pointer loop adds up
 * finger movement, locks a dominant axis once it passes 6 px, and snaps pos to a fractional item
 * index while the finger moves. After release, tracked velocity picks a target through
 * computeCrateFlingTarget; with no axis lock, resolveCrateTapAction chooses between opening the
 * front item, jumping to another item, or resettling. pos is shared with the coroutines launched
 * here, so each move only queues a snapTo rather than waiting for it.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The crate's per-gesture drag handler: one pointer-event loop that follows a single
 * press. Once the finger has moved past a small threshold the dominant axis is locked
 * in and the crate follows the drag; on release it flings to [computeCrateFlingTarget].
 * A press that never locks an axis is treated as a tap and resolved through
 * [resolveCrateTapAction].
 */
internal suspend fun AwaitPointerEventScope.crateDragGesture(
    pos: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    perItemPx: Float,
    items: List<CrateItem>,
    sleevePx: Float,
    topPx: Float,
    crateFrontPx: Float,
    stepPx: Float,
    front: State<Int>,
    currentOnOpen: State<(CrateItem) -> Unit>,
) {
    val down = awaitFirstDown()
    val pressPos = pos.value
    var lastDragPos = pressPos
    var axisX = 0f
    var axisY = 0f
    val tracker = VelocityTracker()
    // Stop any running animation as soon as a finger lands.
    coroutineScope.launch { pos.stop() }
    var consumed = false
    var axisDetected = false
    // Locked drag axis: null until detected, true for vertical, false for horizontal.
    var isVertical: Boolean? = null
    do {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        // The finger lifted or the pointer is gone, so tracking stops; a release already consumed
        // elsewhere later suppresses the tap.
        if (change == null || !change.pressed) {
            consumed = change?.isConsumed == true
            break
        }
        if (!change.isConsumed) {
            val delta = change.positionChange()
            axisX += delta.x
            axisY += delta.y
            tracker.addPosition(change.uptimeMillis, change.position)
            // Before locking, the axis with more accumulated movement wins, and ties go to
            // vertical; x is negated so a leftward swipe advances the index.
            val primary = if (isVertical ?: (abs(axisY) >= abs(axisX))) axisY else -axisX
            if (!axisDetected && abs(primary) > 6f) {
                isVertical = abs(axisY) >= abs(axisX)
                axisDetected = true
            }
            if (axisDetected) {
                change.consume()
                val primaryNow = if (isVertical == true) axisY else -axisX
                // Example: perItemPx 100, pressPos 2 and axisY 150 give 3.5; results are clamped
                // to 0.4 of an item beyond either end.
                lastDragPos = (pressPos + primaryNow / perItemPx)
                    .coerceIn(-0.4f, items.lastIndex + 0.4f)
                coroutineScope.launch { pos.snapTo(lastDragPos) }
            }
        } else {
            // Another handler consumed this move, so the gesture ends with neither a fling nor a
            // tap.
            consumed = true
            break
        }
    } while (true)

    if (axisDetected) {
        val v = tracker.calculateVelocity()
        val velPrimary = if (isVertical == true) v.y else -v.x
        crateSnapTo(
            coroutineScope, pos, items,
            computeCrateFlingTarget(lastDragPos, velPrimary, perItemPx, items.lastIndex),
        )
    } else if (!consumed) {
        val action = resolveCrateTapAction(
            down.position.x, down.position.y,
            size.width.toFloat(), size.height.toFloat(),
            sleevePx, topPx, crateFrontPx, stepPx, front.value, items.size,
        )
        when (action) {
            CrateTapAction.OpenFront -> currentOnOpen.value(items[front.value])
            is CrateTapAction.JumpTo -> crateSnapTo(coroutineScope, pos, items, action.targetIndex)
            // A tap that hits no target resettles a crate left between items, for example after
            // the stop at press time, onto front.
            CrateTapAction.None -> if (abs(pos.value - front.value) > 0.01f) {
                crateSnapTo(coroutineScope, pos, items, front.value)
            }
        }
    }
}
