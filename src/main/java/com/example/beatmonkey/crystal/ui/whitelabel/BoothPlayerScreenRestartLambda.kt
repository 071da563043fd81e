/*
 * Stores every argument of one booth player screen call, including the changed and defaults
 * bitmasks, in fields that never change after construction, so the same call can be run again
 * later. When invoked with a composer and an int, it hands all stored values plus those two to
 * boothPlayerScreenRestart, so the fields must stay in the order that function expects.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.PinItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor

// Keeps the arguments of one composable call and replays that call.
class BoothPlayerScreenRestartLambda(
    @JvmField val item: LivesetItem?,
    @JvmField val isCurrent: Boolean,
    @JvmField val positionMs: Long,
    @JvmField val durationMs: Long,
    @JvmField val response: TracklistResponse?,
    @JvmField val tracks: List<*>?,
    @JvmField val isEditing: Boolean,
    @JvmField val selectedIndex: Int,
    @JvmField val onClose: Function0<*>?,
    @JvmField val onSeek: Function1<*, *>?,
    @JvmField val onTrackSelected: Function1<*, *>?,
    @JvmField val onAction: Function1<*, *>?,
    @JvmField val onRetry: Function0<*>?,
    @JvmField val onExpand: Function1<*, *>?,
    @JvmField val onBack: Function0<*>?,
    @JvmField val model: LivesetViewModel?,
    @JvmField val isBusy: Boolean,
    @JvmField val onRefresh: Function0<*>?,
    @JvmField val processor: ProjectMAudioProcessor?,
    @JvmField val modifier: Modifier?,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val defaults: Int
) : @Composable () -> Unit {

    /** Each call replays the same stored arguments. */
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke() {
        BoothPlayerScreen(
            item!!, isCurrent, positionMs, durationMs, response, tracks as List<PinItem>, isEditing, selectedIndex,
            onClose as () -> Unit, onSeek as (Long) -> Boolean, onTrackSelected as (Long) -> Unit,
            onAction as (Int) -> Unit, onRetry as () -> Unit, onExpand as (String) -> Unit, onBack as () -> Unit,
            model!!, isBusy, onRefresh as () -> Unit, processor ?: ProjectMAudioProcessor(), modifier ?: Modifier,
        )
    }
}
