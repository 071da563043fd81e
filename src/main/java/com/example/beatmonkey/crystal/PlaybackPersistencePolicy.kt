/*
 * Decides when playback state may be saved: queueSnapshot builds a snapshot only from a confirmed
 * identity that matches the current non-file selection, canUpdateLocalPosition gates local
 * position writes, and seek calls the caller's callbacks in a fixed order.
 */
package com.example.beatmonkey.crystal

/** Rules for when playback state may be saved or updated. */
object PlaybackPersistencePolicy {
    data class Identity(
        val selectionId: String,
        val songId: String,
        val albumId: String
    )

    fun queueSnapshot(
        selectionId: String,
        positionMs: Long,
        confirmed: Identity?
    ): PlaybackQueueSave.Snapshot? {
        if (selectionId.isBlank() ||
            selectionId.startsWith("file:") ||
            positionMs < 10_000L
        ) return null
        if (confirmed == null) return null
        /**
         * The confirmation must name this exact selection, so one left over from an earlier
         * selection yields no snapshot.
         */
        if (confirmed.selectionId != selectionId ||
            confirmed.songId.isBlank() ||
            confirmed.songId.startsWith("file:") ||
            confirmed.albumId.isBlank()
        ) return null
        return PlaybackQueueSave.Snapshot(confirmed.songId, confirmed.albumId, positionMs)
    }

    fun canUpdateLocalPosition(
        savedSelectionId: String,
        playerSelectionId: String?,
        isPlaying: Boolean?
    ): Boolean = when {
        savedSelectionId.isBlank() -> false
        playerSelectionId != null -> playerSelectionId.isNotBlank() && playerSelectionId == savedSelectionId
        // With no player selection, an unknown playing state permits the update, but a known true
        // or false refuses it.
        isPlaying == null -> true
        else -> false
    }

    fun seek(
        positionMs: Long,
        loaded: Boolean,
        confirmedPlaying: () -> Boolean,
        seekLoaded: (Long) -> Unit,
        startUnloaded: (Long) -> Unit,
        requestPlay: () -> Unit,
        persist: (Long) -> Unit
    ) {
        if (!loaded) {
            startUnloaded(positionMs)
            return
        }
        seekLoaded(positionMs)
        // Play is requested only when confirmedPlaying reports false, and the unloaded path
        // returns early without persisting.
        if (!confirmedPlaying()) requestPlay()
        persist(positionMs)
    }
}
