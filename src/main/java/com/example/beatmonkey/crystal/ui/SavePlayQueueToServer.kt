/*
 * Sends a captured playback snapshot's song id, position and album id to the server play queue,
 * rethrows cancellation, and only logs any other failure so the caller never sees an error.
 */
package com.example.beatmonkey.crystal.ui

import android.util.Log
import com.example.beatmonkey.crystal.PlaybackQueueSave
import com.example.beatmonkey.crystal.data.NavidromeClient
import java.util.concurrent.CancellationException

/**
 * Save current playback to the server's play queue so it can be resumed elsewhere.
 */
internal suspend fun savePlayQueueToServer(captured: PlaybackQueueSave.Snapshot) {
            try {
                Log.d("LivesetViewModel", "savePlayQueueToServer: songId=${captured.songId}, albumId=${captured.albumId}, positionMs=${captured.positionMs}")
                NavidromeClient.savePlayQueue(captured.songId, captured.positionMs, captured.albumId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("LivesetViewModel", "savePlayQueueToServer failed: ${e.message}")
            }
        }
