/*
 * Checks and builds recording share links: an id must be "bm_" plus 32 lowercase hex digits, and a
 * path of exactly "listen" and such an id yields the id.
 */
@file:JvmName("ShareIdentityKt")

package com.example.beatmonkey.crystal.data

private val recordingPattern = Regex("^bm_[0-9a-f]{32}$")

/**
 * Only a ShareSongLookupException with code 70 counts; a null code or any other error gives false.
 */
fun isDefinitiveMissingSong(error: Throwable): Boolean =
    error is ShareSongLookupException && error.code == 70

fun isRecordingId(id: String): Boolean = recordingPattern.matches(id)

fun parseListenRecording(parts: List<String>): String? =
    if (parts.size == 2 && parts[0] == "listen" && isRecordingId(parts[1])) parts[1] else null

/**
 * An invalid id throws IllegalArgumentException, and negative seconds are clamped to 0.
 */
fun buildRecordingShareUrl(id: String, seconds: Long): String {
    require(isRecordingId(id))
    return "https://go.share.example/listen/$id?t=${seconds.coerceAtLeast(0)}"
}
