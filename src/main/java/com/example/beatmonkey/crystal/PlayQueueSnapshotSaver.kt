/*
 * Sends one captured snapshot's song id, position and album id to the server's play-queue save. It
 * logs before the call and logs ordinary failures without passing them on.
 */
package com.example.beatmonkey.crystal

import android.util.Log

import com.example.beatmonkey.crystal.data.NavidromeClient

import java.util.concurrent.CancellationException

/**
 * Performs a single `savePlayQueue` call for a captured
 * [PlaybackQueueSave.Snapshot]. Swallows non-cancellation failures (best-effort
 * sync) and rethrows cancellation.
 */
internal class PlayQueueSnapshotSaver {
    suspend operator fun invoke(snapshot: PlaybackQueueSave.Snapshot) {
        try {
            Log.d("PlaybackService", "Saving play queue to Subsonic server: songId=${snapshot.songId}, albumId=${snapshot.albumId}, pos=${snapshot.positionMs}")
            NavidromeClient.savePlayQueue(
                snapshot.songId,
                snapshot.positionMs,
                snapshot.albumId
            )
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working. Without this clause, the general
            // Exception handler below would absorb it and the caller would carry on.
            throw e
        } catch (e: Exception) {
            Log.w("PlaybackService", "savePlayQueue failed", e)
        }
    }
}
