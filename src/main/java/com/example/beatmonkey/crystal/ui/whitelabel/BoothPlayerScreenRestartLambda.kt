/*
 * Stores every argument of one booth player screen call, including the changed and defaults
 * bitmasks, in fields that never change after construction, so the same call can be run again
 * later. When invoked with a composer and an int, it hands all stored values plus those two to
 * boothPlayerScreenRestart, so the fields must stay in the order that function expects.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor

// Keeps the arguments of one composable call and replays them with the composer it is invoked with.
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
) : Function2<Any?, Any?, Any?> {

    /**
     * Each call replays the same stored arguments, and only the composer and the int come from the
     * caller.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a Composer or null and p2 an Int or null, because any other type makes the
        // casts throw ClassCastException.
        return boothPlayerScreenRestart(
            item, isCurrent, positionMs, durationMs, response, tracks, isEditing, selectedIndex, onClose,
            onSeek, onTrackSelected, onAction, onRetry, onExpand, onBack, model, isBusy, onRefresh, processor,
            modifier, changed, changed1, defaults, p1 as Composer?, p2 as Int?
        )
    }
}
