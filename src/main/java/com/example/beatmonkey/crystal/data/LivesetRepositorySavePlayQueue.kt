/*
 * Sends a saved playback position for a single id to the API and wraps the outcome in a Result.
 * Every path, including a blank id, a non-ok reply and a thrown exception, logs an event with its
 * elapsed time before returning.
 */
package com.example.beatmonkey.crystal.data

import com.example.beatmonkey.crystal.util.Sanitizer

/**
 * Body of savePlayQueue: saves the play queue position for the chosen id and records the call in DiagnosticsStore.
 */
internal suspend fun LivesetRepository.savePlayQueueBody(songId: String, albumId: String?, positionMs: Long): Result<Unit> {
    val startTime = System.currentTimeMillis()
    return try {
        // Prefer songId; fall back to albumId when songId is blank.
        val targetId = when {
            !songId.isBlank() -> songId
            else -> albumId ?: ""
        }
        
        // Nothing is sent when songId is blank and albumId is null or blank.
        if (targetId.isBlank()) {
            val duration = System.currentTimeMillis() - startTime
            DiagnosticsStore.recordApiEvent("savePlayQueue", "FAILED", duration, null, null, null, null, "Empty id")
            return Result.failure(Exception("Empty id"))
        }
        
        // The same id is sent as both the queued song and the current song.
        val response = apiService.savePlayQueue(targetId, targetId, positionMs)
        val duration = System.currentTimeMillis() - startTime
        // Only the exact status ok counts as success; any other status fails with the server's
        // error message and code, or a fixed fallback text.
        if (response.subsonicResponse.status == "ok") {
            DiagnosticsStore.recordApiEvent("savePlayQueue", "OK", duration, null, response.subsonicResponse.status, null, null, null)
            Result.success(Unit)
        } else {
            val err = response.subsonicResponse.error?.message ?: "Unknown API Error"
            DiagnosticsStore.recordApiEvent("savePlayQueue", "FAILED", duration, null, response.subsonicResponse.status, response.subsonicResponse.error?.code, null, err)
            Result.failure(Exception(err))
        }
    } catch (e: Exception) {
        val duration = System.currentTimeMillis() - startTime
        DiagnosticsStore.recordApiEvent("savePlayQueue", "ERROR", duration, null, null, null, null, Sanitizer.sanitizeException(e))
        Result.failure(e)
    }
}
