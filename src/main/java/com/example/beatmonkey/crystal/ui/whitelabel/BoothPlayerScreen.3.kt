/*
 * Helpers for the booth player screen: thin read and write wrappers over Compose state holders,
 * the routine that opens YouTube for the set being played, a lifecycle observer and a position
 * handler. Opening YouTube reads the current item and its YouTube lookup state. If the lookup
 * failed and a retry is wanted, or the lookup is still pending, it records a pending launch with
 * an attempt number and timestamp instead of launching. Otherwise it resolves a target from the
 * lookup, playback position and duration, and hands that target's URI to an ACTION_VIEW intent.
 * Toasts report each outcome, and the status text composable maps the same target kinds to display
 * strings.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import kotlin.math.abs

/**
 * Each wrapper below only reads or assigns the value of the state it is given and holds nothing
 * itself, so the callers own every state holder.
 */
internal fun readTracklistState(state: MutableState<BoothTracklistState>): BoothTracklistState = state.value

internal fun readTracklistFilter(state: MutableState<BoothTracklistFilter>): BoothTracklistFilter = state.value

internal fun readSelectedKeys(state: MutableState<Set<String>>): Set<String> = state.value

internal fun readPositionMs(state: MutableState<Long?>): Long? = state.value

private fun positionTick(state: MutableLongState): Long = state.longValue

private fun readFlag41(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag42(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag44(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag45(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSearchText(state: MutableState<String>): String = state.value

private fun readFlag50(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag51(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag53(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag54(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag56(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag57(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag59(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag60(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag62(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag63(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTrackRow(state: MutableState<SetTrackRowModel?>): SetTrackRowModel? = state.value

private fun lookupValue(state: MutableState<BoothYoutubeLookup?>): BoothYoutubeLookup? = state.value

private fun attemptValue(state: MutableState<Int>): Int = state.value

private fun setAttemptValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun pendingLaunchValue(state: MutableState<BoothYoutubePendingLaunch?>): BoothYoutubePendingLaunch? = state.value

/**
 * When skipFailedRetry is true, a FAILED lookup falls through to target resolution instead of
 * starting a new attempt.
 */
internal fun openYoutubeForCurrentSet(
    context: android.content.Context,
    itemState: State<LivesetItem>,
    lookupState: MutableState<BoothYoutubeLookup?>,
    attemptState: MutableState<Int>,
    pendingState: MutableState<BoothYoutubePendingLaunch?>,
    positionState: State<Long>,
    durationState: State<Long>,
    skipFailedRetry: Boolean,
) {
    val item = currentItem(itemState)
    val lookup = lookupValue(lookupState).forSet(item.id)
    val isExplicitFailedRetry = !skipFailedRetry && lookup?.status == BoothYoutubeLookupStatus.FAILED
    // A failed lookup being retried, or one still running, defers the launch until the lookup settles.
    if (isExplicitFailedRetry || isBoothYoutubeLookupPending(lookupValue(lookupState), item.id)) {
        // lookup is non-null whenever isExplicitFailedRetry holds, because the FAILED status check
        // needs it. For example, a failed lookup on attempt 2 gives attempt 3, which is also
        // stored. A pending lookup with a stored attempt of 1 and a lookup attempt of 2 keeps 2.
        val attempt = (if (isExplicitFailedRetry) lookup!!.attempt + 1 else maxOf(attemptValue(attemptState), lookup?.attempt ?: 0))
        if (isExplicitFailedRetry) setAttemptValue(attemptState, attempt)
        // The pending launch keeps the set id, the attempt and an elapsedRealtime stamp, which is
        // monotonic and unaffected by wall-clock changes.
        setPendingLaunch(pendingState, BoothYoutubePendingLaunch(item.id, attempt, SystemClock.elapsedRealtime()))
        Toast.makeText(context, R.string.wl_booth_youtube_checking, Toast.LENGTH_SHORT).show()
        return
    }
    // The lookup is read again here, and the target is chosen from it together with the playback
    // position, duration, DJ name and title.
    val target = resolveBoothYoutubeTarget(item.id, lookupValue(lookupState), positionMsValue(positionState), durationMsValue(durationState), item.djName, item.title)
    if (target is BoothYoutubeTarget.Unavailable) {
        Toast.makeText(context, R.string.wl_booth_youtube_unavailable, Toast.LENGTH_SHORT).show()
        return
    }
    // The lambda turns any exception from startActivity into false, for example when no app can
    // view the URI. That shows the failure toast instead of crashing.
    val launched = launchBoothYoutubeTarget(target) { uri ->
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            true
        } catch (e: Exception) {
            false
        }
    }
    if (!launched) {
        Toast.makeText(context, R.string.wl_booth_youtube_launch_failed, Toast.LENGTH_LONG).show()
    } else if (target is BoothYoutubeTarget.Search) {
        // After a successful launch that fell back to a search, the user is told so, with a
        // separate notice when the lookup had failed.
        val noticeRes = if (target.lookupFailed) R.string.wl_booth_youtube_search_failed_notice else R.string.wl_booth_youtube_search_notice
        Toast.makeText(context, noticeRes, Toast.LENGTH_SHORT).show()
    }
}

private fun DisposableEffectScope.ownerEffect(
    owner: androidx.lifecycle.LifecycleOwner,
    model: LivesetViewModel,
    item: LivesetItem,
): DisposableEffectResult {
    // On each resume, the observer restores this item as the playing set only when the model has
    // none, so a set chosen elsewhere is never overwritten.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && model.currentPlayingSet.value == null) {
            model.setCurrentPlayingSet(item)
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from outliving the effect and firing later for a
    // stale item.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun onPositionChanged(
    updateSlider: (Long) -> Unit,
    positionState: MutableState<Long?>,
    positionTickState: MutableLongState,
    positionMs: Long,
    durationMs: Long,
) {
    // Negative durations are treated as zero before the comparison.
    val cleanDurationMs = durationMs.coerceAtLeast(0L)
    // A jump of two seconds or more is recorded and bumps the tick counter.
    if (abs(positionMs - cleanDurationMs) >= 2_000L) {
        setPositionMs(positionState, cleanDurationMs)
        addPositionTick(positionTickState, positionTick(positionTickState) + 1L)
    }
    // The slider always gets a non-negative value; for example, -300 becomes 0.
    updateSlider(positionMs.coerceAtLeast(0L))
}

@Composable
internal fun boothYoutubeStatusText(target: BoothYoutubeTarget, isLookupPending: Boolean): String = when {
    isLookupPending -> stringResource(R.string.wl_booth_youtube_status_checking)
    target is BoothYoutubeTarget.SourceAt && target.kind == BoothYoutubeSourceKind.IMPORT_PATH -> stringResource(R.string.wl_booth_youtube_status_import, formatBoothYoutubeStart(target.startSec))
    target is BoothYoutubeTarget.SourceAt -> stringResource(R.string.wl_booth_youtube_status_linked, formatBoothYoutubeStart(target.startSec))
    target is BoothYoutubeTarget.Search && target.lookupFailed -> stringResource(R.string.wl_booth_youtube_status_failed)
    target is BoothYoutubeTarget.Search -> stringResource(R.string.wl_booth_youtube_status_search)
    else -> stringResource(R.string.wl_booth_youtube_status_unavailable)
}
