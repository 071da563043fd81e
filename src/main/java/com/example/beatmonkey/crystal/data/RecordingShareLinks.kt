/*
 * Creates share links for a recording through a creator function assigned elsewhere. create trims
 * the id, rejects empty ids, fails when no creator is set, and clamps negative seconds to zero.
 */
package com.example.beatmonkey.crystal.data

import kotlin.ranges.coerceAtLeast

object RecordingShareLinks {
    /**
     * Maker van deellinks; null zolang er niet is ingelogd.
     */
    @Volatile
    var creator: (suspend (setOrSongId: String, seconds: Long) -> String)? = null
        @JvmName("creatorValue") set

    fun setCreator(creator: suspend (setOrSongId: String, seconds: Long) -> String) {
        this.creator = creator
    }

    suspend fun create(setOrSongId: String, seconds: Long): String {
        val id = setOrSongId.trim()
        require(id.isNotEmpty()) { "Geen opname om te delen" }
        // Reading creator once into a local means a concurrent reset to null cannot strike between
        // the check and the call.
        val c = creator
            ?: throw IllegalStateException("Niet ingelogd")
        return c(id, seconds.coerceAtLeast(0L))
    }
}
