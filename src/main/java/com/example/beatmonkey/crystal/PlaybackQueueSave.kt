/*
 * Reads the snapshot before launching, so persist stores the values from scheduling time even if
 * playback changes before the coroutine runs.
 */
package com.example.beatmonkey.crystal

/** Captures the snapshot immediately, then persists it inside the launched coroutine. */
object PlaybackQueueSave {
    data class Snapshot(val songId: String, val albumId: String, val positionMs: Long)

    fun schedule(
        snapshot: () -> Snapshot,
        launch: (suspend () -> Unit) -> Unit,
        persist: suspend (Snapshot) -> Unit
    ) {
        val current = snapshot()
        launch { persist(current) }
    }
}
