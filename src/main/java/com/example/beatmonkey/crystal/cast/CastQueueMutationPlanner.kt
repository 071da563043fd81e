/*
 * Turns a snapshot of the queue (items, current index and position) into a plan for what the queue
 * should become after a replace, insert, move, range-replace, remove or seek request. Each planner
 * is a pure function. It copies the base list, clamps the requested indices into range, and
 * returns NoOp when nothing would change, Clear when the result would be empty, or Load with the
 * whole new list, the item to play and the start position. The caller supplies the QueueState and
 * applies the plan, and nothing is kept between calls.
 */
package com.example.beatmonkey.crystal.cast

import androidx.media3.common.C
import androidx.media3.common.MediaItem

/**
 * Plans queue mutations from explicit current state.
 */
object CastQueueMutationPlanner {
    
    /** Represents the current player state for planning mutations. */
    data class QueueState(
        val items: List<MediaItem>,
        val currentIndex: Int,
        val positionMs: Long,
    )

    /** Mutation plan describing how to load or manipulate the queue. */
    sealed class MutationPlan {
        /**
         * The queue and position stay exactly as they are.
         */
        data object NoOp : MutationPlan()
        /**
         * The resulting queue has no items at all.
         */
        data object Clear : MutationPlan()
        /**
         * Carries the complete list to load rather than a delta, with the index and position to
         * start from.
         */
        data class Load(
            val items: List<MediaItem>,
            val startIndex: Int,
            val positionMs: Long,
        ) : MutationPlan()
    }

    /** Sealed class for pending seek commands. */
    sealed class PendingSeekCommand {
        /**
         * SeekToNext and SeekToNextMediaItem are planned identically, while SeekToPrevious and
         * SeekToPreviousMediaItem differ in whether the current position matters.
         */
        data object SeekToNextMediaItem : PendingSeekCommand()
        data object SeekToPreviousMediaItem : PendingSeekCommand()
        data object SeekToNext : PendingSeekCommand()
        data object SeekToPrevious : PendingSeekCommand()
        /**
         * A null index means the current item.
         */
        data class SeekToDefaultPosition(val mediaItemIndex: Int? = null) : PendingSeekCommand()
        data object SeekBack : PendingSeekCommand()
        data object SeekForward : PendingSeekCommand()
        data class SeekToPosition(val positionMs: Long) : PendingSeekCommand()
        data class SeekToIndex(val mediaItemIndex: Int, val positionMs: Long) : PendingSeekCommand()
    }

    /**
     * The new item comes from an explicit startIndex if given, otherwise from the old current
     * index, clamped into the new list. Position resets when resetPosition is set. Otherwise an
     * explicit position is used, and the old position is kept only when neither index nor position
     * was given.
     */
    fun planReplaceQueue(
        base: QueueState,
        items: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
        resetPosition: Boolean,
    ): MutationPlan {
        if (items.isEmpty()) {
            return MutationPlan.Clear
        }

        val targetIndex = when {
            // An explicit index is clamped, not rejected: startIndex 7 with 3 items gives 2, and
            // any negative value other than INDEX_UNSET gives 0.
            startIndex != C.INDEX_UNSET -> startIndex.coerceIn(0, items.lastIndex)
            base.items.isEmpty() -> 0
            else -> base.currentIndex.coerceIn(0, items.lastIndex)
        }

        val targetPositionMs = when {
            resetPosition -> 0L
            startPositionMs != C.TIME_UNSET -> startPositionMs.coerceAtLeast(0L)
            // The old position is carried over only when the caller did not pick an item, since it
            // belongs to whatever item the old index selects.
            startIndex == C.INDEX_UNSET -> base.positionMs.coerceAtLeast(0L)
            else -> 0L
        }

        // The list is copied, so later changes to the caller's list do not alter the plan.
        return MutationPlan.Load(
            items = items.toList(),
            startIndex = targetIndex,
            positionMs = targetPositionMs,
        )
    }

    /**
     * Inserts items at a clamped index, so an index past the end appends, and keeps playing the
     * same item at the same position.
     */
    fun planAddItems(
        base: QueueState,
        index: Int,
        items: List<MediaItem>,
    ): MutationPlan {
        if (items.isEmpty()) {
            return MutationPlan.NoOp
        }

        val insertionIndex = index.coerceIn(0, base.items.size)
        val mergedItems = base.items.toMutableList().apply {
            addAll(insertionIndex, items)
        }

        // The current item follows its own entry. With 4 items, current 2 and 3 items inserted at
        // 2, the current index becomes 5. Inserting at 3 leaves it at 2.
        val resolvedCurrentIndex = when {
            base.items.isEmpty() -> 0
            else -> base.currentIndex
                .coerceIn(0, base.items.lastIndex)
                .let { currentIndex ->
                    if (insertionIndex <= currentIndex) {
                        currentIndex + items.size
                    } else {
                        currentIndex
                    }
                }
        }

        // An empty base starts fresh at the first inserted item, position 0.
        val preservedPositionMs = if (base.items.isEmpty()) 0L else base.positionMs.coerceAtLeast(0L)

        return MutationPlan.Load(
            items = mergedItems,
            startIndex = resolvedCurrentIndex.coerceIn(0, mergedItems.lastIndex),
            positionMs = preservedPositionMs,
        )
    }

    /**
     * Moves the block [fromIndex, toIndex) so that it starts at newIndex, counted in the list with
     * the block already removed. The current item keeps playing at its position wherever it ends
     * up.
     */
    fun planMoveItems(
        base: QueueState,
        fromIndex: Int,
        toIndex: Int,
        newIndex: Int,
    ): MutationPlan {
        if (base.items.isEmpty()) {
            return MutationPlan.NoOp
        }

        val startIndex = fromIndex.coerceIn(0, base.items.size)
        val endExclusive = toIndex.coerceIn(startIndex, base.items.size)
        // endExclusive is never below startIndex, so this only catches an empty range.
        if (endExclusive - startIndex <= 0) {
            return MutationPlan.NoOp
        }

        val movedItems = base.items.toMutableList()
        val removedItems = movedItems.subList(startIndex, endExclusive).toList()
        repeat(removedItems.size) {
            movedItems.removeAt(startIndex)
        }

        val insertionIndex = newIndex.coerceIn(0, movedItems.size)
        // Reinserting at the spot it was taken from reproduces the original order.
        if (insertionIndex == startIndex) {
            return MutationPlan.NoOp
        }
        movedItems.addAll(insertionIndex, removedItems)

        val currentIndex = base.currentIndex.coerceIn(0, base.items.lastIndex)
        val movedCurrentIndex = when {
            // Example: items A..E with current 3 (D), moving [0,2) to 2. Removal gives C,D,E and
            // reinsertion gives C,D,A,B,E. D is outside the block, so it shifts to 1, and 1 < 2
            // keeps it at 1.
            currentIndex in startIndex until endExclusive -> insertionIndex + (currentIndex - startIndex)
            else -> {
                // Index in the list without the moved block, then shifted past the reinserted block.
                val shiftedIndex = if (currentIndex >= startIndex) currentIndex - removedItems.size else currentIndex
                if (shiftedIndex < insertionIndex) shiftedIndex else shiftedIndex + removedItems.size
            }
        }

        val preservedPositionMs = base.positionMs.coerceAtLeast(0L)
        return MutationPlan.Load(
            items = movedItems,
            startIndex = movedCurrentIndex.coerceIn(0, movedItems.lastIndex),
            positionMs = preservedPositionMs,
        )
    }

    /**
     * Removes [fromIndex, toIndex) and inserts items at the start of that range. An empty range
     * acts as a pure insert, and empty items act as a pure removal.
     */
    fun planReplaceItems(
        base: QueueState,
        fromIndex: Int,
        toIndex: Int,
        items: List<MediaItem>,
    ): MutationPlan {
        val nextItems = base.items.toMutableList()
        val replacementStart = fromIndex.coerceIn(0, nextItems.size)
        val replacementEndExclusive = toIndex.coerceIn(replacementStart, nextItems.size)
        val removedCount = replacementEndExclusive - replacementStart
        repeat(removedCount) {
            nextItems.removeAt(replacementStart)
        }
        nextItems.addAll(replacementStart, items)

        // Checked after the edit, so an empty base with no items, or replacing everything with
        // nothing, both give Clear.
        if (nextItems.isEmpty()) {
            return MutationPlan.Clear
        }

        // No old current item exists to preserve, so playback begins at the first item.
        if (base.items.isEmpty()) {
            return MutationPlan.Load(
                items = nextItems,
                startIndex = 0,
                positionMs = 0L,
            )
        }

        // Measured against the original list, before the edit.
        val currentIndex = base.currentIndex.coerceIn(0, base.items.lastIndex)
        val (newCurrentIndex, newPositionMs) = when {
            currentIndex < replacementStart -> currentIndex to base.positionMs.coerceAtLeast(0L)
            currentIndex in replacementStart until replacementEndExclusive -> {
                // An item inside the range maps to the same offset among the new items, capped at
                // the last new one, and restarts at 0. Example: current 2, replacing [1,4) with
                // one item: offset 1 is clamped into [1,1], giving 1.
                val replacementIndex = if (items.isNotEmpty()) {
                    (replacementStart + (currentIndex - replacementStart))
                        .coerceIn(replacementStart, replacementStart + items.lastIndex)
                } else {
                    // With no new items, the entry that slid into replacementStart becomes
                    // current, clamped in case the range ran to the end.
                    replacementStart.coerceIn(0, nextItems.lastIndex)
                }
                replacementIndex to 0L
            }
            else -> (currentIndex + (items.size - removedCount)).coerceIn(0, nextItems.lastIndex) to
                base.positionMs.coerceAtLeast(0L)
        }

        return MutationPlan.Load(
            items = nextItems,
            startIndex = newCurrentIndex.coerceIn(0, nextItems.lastIndex),
            positionMs = newPositionMs,
        )
    }

    /**
     * Removes [fromIndex, toIndex). The current item keeps its position if it survives. Otherwise
     * the entry that took the range's place becomes current, starting at 0.
     */
    fun planRemoveItems(
        base: QueueState,
        fromIndex: Int,
        toIndex: Int,
    ): MutationPlan {
        if (base.items.isEmpty()) {
            return MutationPlan.NoOp
        }

        val nextItems = base.items.toMutableList()
        val removalStartIndex = fromIndex.coerceIn(0, nextItems.size)
        val removalEndExclusive = toIndex.coerceIn(removalStartIndex, nextItems.size)
        if (removalStartIndex >= removalEndExclusive) {
            return MutationPlan.NoOp
        }

        // Captured before removal, so the comparisons below use original indices.
        val currentIndex = base.currentIndex.coerceIn(0, base.items.lastIndex)
        repeat(removalEndExclusive - removalStartIndex) {
            nextItems.removeAt(removalStartIndex)
        }
        if (nextItems.isEmpty()) {
            return MutationPlan.Clear
        }

        val newIndex = when {
            currentIndex < removalStartIndex -> currentIndex
            currentIndex >= removalEndExclusive -> currentIndex - (removalEndExclusive - removalStartIndex)
            else -> removalStartIndex
        }.coerceIn(0, nextItems.lastIndex)

        return MutationPlan.Load(
            items = nextItems,
            startIndex = newIndex,
            positionMs = if (currentIndex in removalStartIndex until removalEndExclusive) {
                0L
            } else {
                base.positionMs.coerceAtLeast(0L)
            },
        )
    }

    /**
     * Applies a seek to the snapshot without changing the items. It returns Load with the base
     * list and a new index and position, or NoOp when the seek cannot move. Increments are clamped
     * to be non-negative.
     */
    fun planSeekOnPending(
        base: QueueState,
        command: PendingSeekCommand,
        seekBackIncrementMs: Long,
        seekForwardIncrementMs: Long,
        maxSeekToPreviousPositionMs: Long,
    ): MutationPlan {
        if (base.items.isEmpty()) {
            return MutationPlan.NoOp
        }

        val currentIndex = base.currentIndex.coerceIn(0, base.items.lastIndex)
        val currentPositionMs = base.positionMs.coerceAtLeast(0L)

        return when (command) {
            is PendingSeekCommand.SeekToPosition -> {
                // An unset position means the start of the current item.
                val targetPosition = if (command.positionMs != C.TIME_UNSET) {
                    command.positionMs.coerceAtLeast(0L)
                } else {
                    0L
                }
                MutationPlan.Load(base.items, currentIndex, targetPosition)
            }
            is PendingSeekCommand.SeekToIndex -> {
                // Unlike the queue-edit planners, an out-of-range index is ignored rather than
                // clamped.
                if (command.mediaItemIndex == C.INDEX_UNSET || command.mediaItemIndex !in base.items.indices) {
                    MutationPlan.NoOp
                } else {
                    val targetPosition = if (command.positionMs != C.TIME_UNSET) {
                        command.positionMs.coerceAtLeast(0L)
                    } else {
                        0L
                    }
                    MutationPlan.Load(base.items, command.mediaItemIndex, targetPosition)
                }
            }
            is PendingSeekCommand.SeekToDefaultPosition -> {
                val targetIndex = command.mediaItemIndex ?: currentIndex
                if (targetIndex !in base.items.indices) {
                    MutationPlan.NoOp
                } else {
                    MutationPlan.Load(base.items, targetIndex, 0L)
                }
            }
            PendingSeekCommand.SeekBack -> {
                val increment = seekBackIncrementMs.coerceAtLeast(0L)
                val newPosition = (currentPositionMs - increment).coerceAtLeast(0L)
                MutationPlan.Load(base.items, currentIndex, newPosition)
            }
            PendingSeekCommand.SeekForward -> {
                val increment = seekForwardIncrementMs.coerceAtLeast(0L)
                // Item duration is unknown here, so the result has no upper bound and can pass the
                // item's end.
                val newPosition = currentPositionMs + increment
                MutationPlan.Load(base.items, currentIndex, newPosition)
            }
            PendingSeekCommand.SeekToNext, PendingSeekCommand.SeekToNextMediaItem -> {
                val nextIndex = currentIndex + 1
                // At the last item there is no wrap-around.
                if (nextIndex >= base.items.size) {
                    MutationPlan.NoOp
                } else {
                    MutationPlan.Load(base.items, nextIndex, 0L)
                }
            }
            PendingSeekCommand.SeekToPrevious -> {
                // With a threshold of 3000, a position of 5000 restarts the current item. At 2000
                // with index 2, it moves to index 1 at 0. At index 0, it restarts only if playback
                // is past 0.
                if (currentPositionMs > maxSeekToPreviousPositionMs.coerceAtLeast(0L)) {
                    MutationPlan.Load(base.items, currentIndex, 0L)
                } else {
                    val previousIndex = currentIndex - 1
                    if (previousIndex >= 0) {
                        MutationPlan.Load(base.items, previousIndex, 0L)
                    } else if (currentPositionMs > 0L) {
                        MutationPlan.Load(base.items, 0, 0L)
                    } else {
                        MutationPlan.NoOp
                    }
                }
            }
            // Always steps back one item, whatever the position, and does nothing at the first
            // item.
            PendingSeekCommand.SeekToPreviousMediaItem -> {
                val previousIndex = currentIndex - 1
                if (previousIndex < 0) {
                    MutationPlan.NoOp
                } else {
                    MutationPlan.Load(base.items, previousIndex, 0L)
                }
            }
        }
    }

}
