/*
 * Click handler, callable as a plain function, that identifies one track of the current liveset in
 * the background while updating two shared id sets the UI reads.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.LivesetItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetTrackRowAction(
    private val model: SetTrackRowModel,
    private val crateItem: CrateItem,
    private val context: Context,
    private val liveset: LivesetItem?,
    private val scope: CoroutineScope,
    private val identifyingTrackIds: MutableState<*>,
    private val identifyingDone: String,
    private val notifyingTrackIds: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        // Without a liveset there is nothing to identify, so the click does nothing.
        val targetId = liveset?.id ?: return
        (identifyingTrackIds as MutableState<Set<String>>).value += model.index.toString()
        // The row id stays in the identifying set until the identify job is queued (the worker
        // sends the request and posts the notification); then the liveset id stays in the
        // notifying set for two seconds.
        scope.launch {
            com.example.beatmonkey.crystal.worker.IdentifyTrackWorker.enqueue(
                context, targetId, model.index, model.trackNumber, model.timestampSec.toInt(), crateItem.rawTitle, crateItem.dj
            )
            (identifyingTrackIds as MutableState<Set<String>>).value -= model.index.toString()
            (notifyingTrackIds as MutableState<Set<String>>).value += targetId
            kotlinx.coroutines.delay(2000)
            (notifyingTrackIds as MutableState<Set<String>>).value -= targetId
        }
    }
}
