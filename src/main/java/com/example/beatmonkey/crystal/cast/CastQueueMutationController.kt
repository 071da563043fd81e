/*
 * Receives the queue edits and seeks that CastPlaybackAdapter intercepts, plans the resulting queue
 * with CastQueueMutationPlanner and applies the plan through the service's hooks: a new queue is
 * loaded on the receiver as a whole, an empty result stops it. While a Cast load is pending, the
 * planned queue (the one being loaded) is the base for planning and seeks are applied to it.
 */
package com.example.beatmonkey.crystal.cast

import androidx.media3.common.MediaItem
import androidx.media3.common.Player

class CastQueueMutationController(
    private val coordinator: CastTransferCoordinator,
    private val intentController: CastRemotePlayIntentController,
    private val getMediaManager: () -> Player?,
    private val replaceRemoteQueue: (List<MediaItem>, Int, Long) -> Unit,
    private val completePendingLoadForQueueChange: (Boolean) -> Unit,
    private val clearArtworkForQueueChange: () -> Unit,
    private val stopRemoteClientBestEffort: () -> Unit,
    private val invalidateLastCastSnapshot: () -> Unit,
) : CastPlaybackAdapter.QueueMutationHandler {

    /** The queue a pending Cast load will put on the receiver; null when no load is planned. */
    private var plannedQueue: CastQueueMutationPlanner.QueueState? = null

    fun setPlannedCastQueue(queue: CastQueueMutationPlanner.QueueState?) {
        plannedQueue = queue
    }

    private fun currentQueue(): CastQueueMutationPlanner.QueueState {
        plannedQueue?.let { return it }
        val player = getMediaManager() ?: return CastQueueMutationPlanner.QueueState(emptyList(), 0, 0L)
        return CastQueueMutationPlanner.QueueState(
            items = (0 until player.mediaItemCount).map { player.getMediaItemAt(it) },
            currentIndex = player.currentMediaItemIndex,
            positionMs = player.currentPosition,
        )
    }

    private fun apply(plan: CastQueueMutationPlanner.MutationPlan) {
        when (plan) {
            is CastQueueMutationPlanner.MutationPlan.NoOp -> Unit
            is CastQueueMutationPlanner.MutationPlan.Clear -> clearRemoteQueue()
            is CastQueueMutationPlanner.MutationPlan.Load -> {
                clearArtworkForQueueChange()
                replaceRemoteQueue(plan.items, plan.startIndex, plan.positionMs)
            }
        }
    }

    private fun clearRemoteQueue() {
        if (coordinator.hasPendingLoad()) completePendingLoadForQueueChange(false)
        plannedQueue = null
        intentController.onClearOrStop()
        clearArtworkForQueueChange()
        invalidateLastCastSnapshot()
        stopRemoteClientBestEffort()
    }

    override fun onStopRequested() {
        if (coordinator.hasPendingLoad()) completePendingLoadForQueueChange(false)
        plannedQueue = null
        intentController.onClearOrStop()
    }

    override fun onReplaceQueue(items: List<MediaItem>, startIndex: Int, startPositionMs: Long, resetPosition: Boolean) =
        apply(CastQueueMutationPlanner.planReplaceQueue(currentQueue(), items, startIndex, startPositionMs, resetPosition))

    /** Seeks are taken over only while a load is pending; otherwise the receiver seeks itself. */
    override fun onSeekRequested(command: CastQueueMutationPlanner.PendingSeekCommand): Boolean {
        val base = plannedQueue ?: return false
        if (!coordinator.hasPendingLoad()) return false
        val player = getMediaManager()
        apply(
            CastQueueMutationPlanner.planSeekOnPending(
                base,
                command,
                player?.seekBackIncrement ?: 0L,
                player?.seekForwardIncrement ?: 0L,
                player?.maxSeekToPreviousPosition ?: 0L,
            )
        )
        return true
    }

    override fun onReplaceItems(fromIndex: Int, toIndex: Int, items: List<MediaItem>) =
        apply(CastQueueMutationPlanner.planReplaceItems(currentQueue(), fromIndex, toIndex, items))

    override fun onAddItems(index: Int, items: List<MediaItem>) =
        apply(CastQueueMutationPlanner.planAddItems(currentQueue(), index, items))

    override fun onMoveItems(fromIndex: Int, toIndex: Int, newIndex: Int) =
        apply(CastQueueMutationPlanner.planMoveItems(currentQueue(), fromIndex, toIndex, newIndex))

    override fun onRemoveItems(fromIndex: Int, toIndex: Int) =
        apply(CastQueueMutationPlanner.planRemoveItems(currentQueue(), fromIndex, toIndex))

    override fun onClearItems() = clearRemoteQueue()

    override fun effectiveMediaItemCount(): Int? = plannedQueue?.items?.size
}
