/*
 * Resume card data for a liveset; derived values are recomputed from position and duration on
 * every read.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem
import kotlin.math.ceil

data class ResumeCardItem(
    val set: LivesetItem,
    val positionMs: Long,
    val durationMs: Long,
    val isActiveSet: Boolean,
    val isPlaying: Boolean,
    val currentTrackLabel: String?,
) {
    val progress: Float
        get() = computeMiniDeckProgress(positionMs, durationMs)

    /**
     * Rounds leftover time up with a floor of 1: 90,000 ms left gives 2, and a position past the
     * end gives 1.
     */
    val remainingMinutes: Int
        get() = ceil((durationMs - positionMs).coerceAtLeast(0L) / 60_000.0)
            .toInt()
            .coerceAtLeast(1)
}
