/*
 * Tests the pure planning functions of CastQueueMutationPlanner on a four-item queue a to d that
 * is playing index 2 ("c") at 30 s. Each call returns a MutationPlan: Load with the new items, a
 * start index and a position, or Clear, or NoOp. The tests cast to Load and compare media ids
 * through the helpers.
 */
package com.example.beatmonkey.crystal.cast

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.cast.CastQueueMutationPlanner.MutationPlan
import com.example.beatmonkey.crystal.cast.CastQueueMutationPlanner.PendingSeekCommand
import com.example.beatmonkey.crystal.cast.CastQueueMutationPlanner.QueueState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Queue edits and seeks on a Cast queue are planned as whole-queue loads that keep the current item. */
@RunWith(AndroidJUnit4::class)
class CastQueueMutationPlannerTest {

    /**
     * Items carry only media ids, which is all the planner's output is compared on.
     */
    private fun items(vararg ids: String) = ids.map { MediaItem.Builder().setMediaId(it).build() }
    /**
     * The cast throws if the plan is not a Load, so a Clear or NoOp fails the test instead of
     * passing silently.
     */
    private fun ids(plan: MutationPlan) = (plan as MutationPlan.Load).items.map { it.mediaId }
    private val base = QueueState(items("a", "b", "c", "d"), currentIndex = 2, positionMs = 30_000L)

    @Test
    fun insertBeforeTheCurrentItemKeepsItPlaying() {
        // Inserting two items at index 1 shifts "c" from index 2 to 4, and its 30 s position is
        // kept.
        val plan = CastQueueMutationPlanner.planAddItems(base, 1, items("x", "y")) as MutationPlan.Load
        assertEquals(listOf("a", "x", "y", "b", "c", "d"), ids(plan))
        assertEquals(4, plan.startIndex)
        assertEquals(30_000L, plan.positionMs)
    }

    @Test
    fun removingTheCurrentItemStartsItsSuccessorAndRemovingAllClears() {
        // Removing index 2 up to 3 drops only "c"; its successor "d" lands at index 2 and starts
        // at 0 ms.
        val plan = CastQueueMutationPlanner.planRemoveItems(base, 2, 3) as MutationPlan.Load
        assertEquals(listOf("a", "b", "d"), ids(plan))
        assertEquals(2, plan.startIndex)
        assertEquals(0L, plan.positionMs)
        // A range that removes all four items plans a Clear, not a Load of an empty list.
        assertEquals(MutationPlan.Clear, CastQueueMutationPlanner.planRemoveItems(base, 0, 4))
    }

    @Test
    fun replaceQueueClampsTheStartAndKeepsPositionOnlyWithoutAnIndex() {
        // Start index 7 on two items is clamped to the last index, 1, and an explicit index starts
        // at 0 ms even with TIME_UNSET.
        val clamped = CastQueueMutationPlanner.planReplaceQueue(base, items("p", "q"), 7, C.TIME_UNSET, false) as MutationPlan.Load
        assertEquals(1, clamped.startIndex)
        assertEquals(0L, clamped.positionMs)
        // INDEX_UNSET keeps the current index 2 and its 30 s position, which is valid because the
        // new queue has three items.
        val kept = CastQueueMutationPlanner.planReplaceQueue(base, items("p", "q", "r"), C.INDEX_UNSET, C.TIME_UNSET, false) as MutationPlan.Load
        assertEquals(2, kept.startIndex)
        assertEquals(30_000L, kept.positionMs)
        // An empty replacement clears the queue whatever index and position are given.
        assertEquals(MutationPlan.Clear, CastQueueMutationPlanner.planReplaceQueue(base, emptyList(), 0, 0L, false))
    }

    @Test
    fun seekToPreviousRestartsPastTheThresholdAndStepsBackBeforeIt() {
        fun previous(positionMs: Long) = CastQueueMutationPlanner.planSeekOnPending(
            base.copy(positionMs = positionMs), PendingSeekCommand.SeekToPrevious, 10_000L, 10_000L, 3_000L
        ) as MutationPlan.Load
        // With these arguments 5 s restarts the current item while 2 s steps back to index 1, so
        // the cut-off lies between those positions.
        assertEquals(2, previous(5_000L).startIndex)
        assertEquals(1, previous(2_000L).startIndex)
        val last = base.copy(currentIndex = 3)
        // Seeking to the next item from the last index plans nothing.
        assertEquals(MutationPlan.NoOp, CastQueueMutationPlanner.planSeekOnPending(last, PendingSeekCommand.SeekToNext, 0L, 0L, 0L))
    }
}
