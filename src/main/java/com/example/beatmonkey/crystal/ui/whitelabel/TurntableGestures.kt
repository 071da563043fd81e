/*
 * Handles one pointer gesture on a round platter, from the first touch until the finger lifts.
 * While the finger turns, its angle around the centre is added to jogAcc. Past 4 degrees the
 * gesture becomes a jog: it updates a preview position, gives haptic feedback at track changes,
 * then seeks and turns the needle angle. Otherwise the gesture is a tap. lastTap and pending keep
 * their values between calls, so a second tap within 300 ms cancels the first tap's delayed
 * play/pause and skips instead.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref
import kotlin.math.atan2
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Turntable-Geste: Drehen um die Mitte = Jog/Seek (mit Haptik beim Spurwechsel),
 *  Einzel-Tap in der Mitte = Play/Pause (verzögert),
 *  Doppel-Tap = links −15 s, rechts +30 s. */
internal suspend fun AwaitPointerEventScope.handleTurntableGestures(
    tracks: List<PlatterTrack>,
    safeDuration: Double,
    haptic: HapticFeedback,
    lastTap: Ref.LongRef,
    pending: Ref.ObjectRef<Job?>,
    coroutineScope: CoroutineScope,
    currentPositionProvider: State<() -> Double>,
    jogAcc: MutableFloatState,
    jogging: MutableState<Boolean>,
    jogPreview: MutableDoubleState,
    angle: MutableFloatState,
    currentOnSeek: State<(Double, Double) -> Unit>,
    currentOnSkip: State<(Int) -> Unit>,
    flashLeft: MutableState<Boolean>,
    flash: MutableState<String?>,
    currentOnTogglePlay: State<() -> Unit>,
) {
        val down = awaitFirstDown()
        // All angles and distances are measured from the centre of the input area.
        val cx = size.width / 2f
        val cy = size.height / 2f
        var lastAngleRad = atan2(down.position.y - cy, down.position.x - cx)
        // This is the distance from the centre as a fraction of half the width, and
        // coerceAtLeast(1f) stops a division by zero. For example, with a width of 400, a touch 60
        // px from the centre gives 0.3, which is a centre touch.
        val distFrac = (hypot((down.position.x - cx).toDouble(), (down.position.y - cy).toDouble()).toFloat() /
            (size.width / 2f).coerceAtLeast(1f))
        val isCenterTouch = distFrac < 0.38f
        // Index der Spur an der Startposition, für Haptik beim Spurwechsel während des Jogs.
        val startSecT = currentPositionProvider.value()
        // This becomes the highest index whose startSec is at or before the current position. It
        // stays -1 when the list is empty or the position comes before every start.
        var startPassedIdx = -1
        for (i in tracks.indices.reversed()) {
            if (tracks[i].startSec <= startSecT) { startPassedIdx = i; break }
        }

        jogAcc.floatValue = 0f
        var moved = false
        // Drehwinkel des Fingers um die Mitte aufsummieren, bis der Finger losgelassen wird.
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) break
            val currentAngle = atan2(change.position.y - cy, change.position.x - cx)
            // Delta is wrapped into -180..180 so that passing the atan2 seam does not count as
            // almost a full turn. For example, moving from 170° to -170° gives a raw -340, which
            // becomes +20.
            var delta = Math.toDegrees((currentAngle - lastAngleRad).toDouble()).toFloat()
            if (delta > 180f) delta -= 360f
            if (delta < -180f) delta += 360f
            // Events werden erst ab mehr als 4° Drehung konsumiert; bis dahin gilt die Geste als Tap.
            jogAcc.floatValue += delta
            // moved only ever becomes true, so the gesture stays a jog even if the total turns
            // back towards zero.
            if (kotlin.math.abs(jogAcc.floatValue) > 4f) moved = true
            if (moved) {
                change.consume()
                jogging.value = true
                jogPreview.doubleValue = computeJogTargetSec(startSecT, jogAcc.floatValue, safeDuration)
                var previewIdx = -1
                for (i in tracks.indices.reversed()) {
                    if (tracks[i].startSec <= jogPreview.doubleValue) { previewIdx = i; break }
                }
                // The haptic fires once for each change of index, in either direction.
                if (previewIdx != startPassedIdx) {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    startPassedIdx = previewIdx
                }
            }
            lastAngleRad = currentAngle
        }
        if (moved) {
            // Drag: Nadel endgültig einrasten lassen.
            angle.floatValue = (angle.floatValue + jogAcc.floatValue) % 360f
            jogAcc.floatValue = 0f
            jogging.value = false
            currentOnSeek.value(jogPreview.doubleValue, startSecT)
        } else {
            // Echter Tap (keine Bewegung): reset und Tap-Logik.
            jogAcc.floatValue = 0f
            val nowMs = System.currentTimeMillis()
            val tappedLeft = down.position.x < cx
            if (nowMs - lastTap.element < 300L) {
                // Doppel-Tap: ausstehendes Play/Pause abbrechen, links −15 s, rechts +30 s.
                pending.element?.cancel()
                // Resetting lastTap to zero makes a third quick tap start a new single tap rather
                // than a second skip.
                lastTap.element = 0L
                currentOnSkip.value(if (tappedLeft) -15 else 30)
                flashLeft.value = tappedLeft
                flash.value = if (tappedLeft) "−15s" else "+30s"
                // After 600 ms this clears whatever label is shown at that moment, even one set by
                // a later tap.
                coroutineScope.launch { kotlinx.coroutines.delay(600L); flash.value = null }
            } else {
                lastTap.element = nowMs
                // Einzel-Tap in der Mitte: Play/Pause verzögert, damit ein Doppel-Tap ihn abbrechen kann.
                if (isCenterTouch) {
                    // Only centre taps schedule play/pause. An outer single tap just records its
                    // time for a possible double tap.
                    val job = coroutineScope.launch {
                        kotlinx.coroutines.delay(300L)
                        currentOnTogglePlay.value()
                    }
                    pending.element = job
                }
            }
        }
}
