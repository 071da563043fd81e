/*
 * Builds a stable identity key for a track moment. Each field is trimmed with a Python-compatible
 * whitespace set, and the text fields are lowercased and space-collapsed. The fields are then
 * packed in a fixed order into a canonical JSON array, which is hashed with SHA-256.
 * resolveMomentKey takes a non-blank server key first, then the snapshot's own key, and computes
 * the local hash only if both are blank. The same trimming decides whether an id is album-scoped
 * by its "al-" prefix, and formatCueSeconds renders cue offsets for display.
 */
package com.example.beatmonkey.crystal.data

import java.security.MessageDigest
import java.util.Locale

object TrackMomentIdentity {
    private const val SCHEMA_VERSION = "tm_v1"
    private const val ALBUM_ID_PREFIX = "al-"

    /**
     * Null means the moment has no cue; zero is a valid start.
     */
    fun isValidStartSeconds(startSeconds: Int?): Boolean = startSeconds == null || startSeconds >= 0

    fun isAlbumScopedId(id: String?): Boolean {
        if (id == null) return false
        return trimPythonWhitespace(id).startsWith(ALBUM_ID_PREFIX)
    }

    /**
     * Returns the first candidate that is non-empty after trimming and lacks the album prefix,
     * already trimmed; it returns null if none qualifies, including when called with no arguments.
     */
    fun resolveSongScopedId(vararg candidates: String?): String? {
        for (candidate in candidates) {
            if (candidate == null) continue
            val trimmed = trimPythonWhitespace(candidate)
            if (trimmed.isNotEmpty() && !isAlbumScopedId(trimmed)) {
                return trimmed
            }
        }
        return null
    }

    /**
     * setId and mediaId must each resolve to a song-scoped id on their own; one valid id does not
     * cover for the other.
     */
    fun hasSongScopedIdentity(snapshot: TrackMomentSnapshot): Boolean {
        return resolveSongScopedId(snapshot.setId) != null &&
            resolveSongScopedId(snapshot.mediaId) != null
    }

    fun formatCueSeconds(cueSeconds: Int?): String {
        // Example: 3725 gives 1:02:05, 125 gives 02:05, and null or negative gives the
        // placeholder.
        if (cueSeconds == null || cueSeconds < 0) return "--:--"
        val hours = cueSeconds / 3600
        val minutes = (cueSeconds % 3600) / 60
        val seconds = cueSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    fun buildCanonicalJsonArray(snapshot: TrackMomentSnapshot): String {
        // Rejects negative starts before hashing, so no key is ever derived from one.
        if (!isValidStartSeconds(snapshot.startSeconds)) {
            throw IllegalArgumentException(
                "startSeconds must be null or >= 0, got ${snapshot.startSeconds}"
            )
        }
        val setId = trimPythonWhitespace(snapshot.setId)
        val mediaId = trimPythonWhitespace(snapshot.mediaId)
        // Written as a bare JSON number or the literal null, so a missing cue never hashes the
        // same as a quoted string.
        val startSeconds = snapshot.startSeconds?.toString() ?: "null"
        val artist = normalizeText(snapshot.artist)
        val title = normalizeText(snapshot.title)
        val remix = normalizeText(snapshot.remix)
        // The schema tag and the field order are part of the hash input; reordering, adding or
        // re-normalizing any field changes every computed key.
        return buildString {
            append('[')
            appendJsonString(this, SCHEMA_VERSION)
            append(',')
            appendJsonString(this, setId)
            append(',')
            appendJsonString(this, mediaId)
            append(',')
            append(startSeconds)
            append(',')
            appendJsonString(this, artist)
            append(',')
            appendJsonString(this, title)
            append(',')
            appendJsonString(this, remix)
            append(']')
        }
    }

    fun computeLocalMomentKey(snapshot: TrackMomentSnapshot): String {
        val canonicalJson = buildCanonicalJsonArray(snapshot)
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(canonicalJson.toByteArray(Charsets.UTF_8))
        // Formats each byte as two lowercase hex digits; negative bytes print in their unsigned
        // form.
        val hex = hash.joinToString("") { String.format("%02x", it) }
        // Keeps the first 32 hex characters, which are 128 bits of the digest.
        return "tm1_${hex.take(32)}"
    }

    fun resolveMomentKey(
        snapshot: TrackMomentSnapshot,
        serverMomentKey: String? = snapshot.momentKey,
    ): String {
        // A server key that is null, empty or only whitespace counts as missing and falls through
        // to the next source.
        val trimmedServerKey = serverMomentKey?.let(::trimPythonWhitespace).orEmpty()
        if (trimmedServerKey.isNotEmpty()) return trimmedServerKey
        val snapshotKey = snapshot.momentKey?.let(::trimPythonWhitespace).orEmpty()
        if (snapshotKey.isNotEmpty()) return snapshotKey
        return computeLocalMomentKey(snapshot)
    }

    /**
     * Escapes quotes, backslashes and control characters only; non-ASCII characters are written
     * unchanged, so they reach the hash as UTF-8 bytes.
     */
    private fun appendJsonString(builder: StringBuilder, value: String) {
        builder.append('"')
        value.forEach { ch ->
            when (ch) {
                '\\' -> builder.append("\\\\")
                '"' -> builder.append("\\\"")
                '\b' -> builder.append("\\b")
                '\u000C' -> builder.append("\\f")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> {
                    if (ch.code < 0x20) {
                        builder.append(String.format("\\u%04x", ch.code))
                    } else {
                        builder.append(ch)
                    }
                }
            }
        }
        builder.append('"')
    }

    /**
     * Matches the whitespace set used by Python's str.split() / str.strip():
     * broader than Unicode White_Space and includes ASCII control separators, NBSP-family
     * chars, narrow space variants, ogham space, ideographic space, and
     * line/paragraph separators.
     */
    fun isPythonWhitespace(cp: Int): Boolean = when {
        cp in 0x09..0x0D -> true
        cp in 0x1C..0x20 -> true
        cp == 0x85 -> true
        cp == 0xA0 -> true
        cp == 0x1680 -> true
        cp in 0x2000..0x200A -> true
        cp == 0x2028 -> true
        cp == 0x2029 -> true
        cp == 0x202F -> true
        cp == 0x205F -> true
        cp == 0x3000 -> true
        else -> false
    }

    /**
     * Scans by code point from both ends, so a surrogate pair is never split; an input made only
     * of whitespace returns an empty string.
     */
    fun trimPythonWhitespace(value: String): String {
        var start = 0
        var end = value.length

        while (start < end) {
            val codePoint = value.codePointAt(start)
            if (!isPythonWhitespace(codePoint)) break
            start += Character.charCount(codePoint)
        }

        while (end > start) {
            val codePoint = value.codePointBefore(end)
            if (!isPythonWhitespace(codePoint)) break
            end -= Character.charCount(codePoint)
        }

        return value.substring(start, end)
    }

    fun normalizeText(value: String?): String {
        if (value == null) return ""
        // Locale.ROOT keeps casing independent of the device locale, so the same text yields the
        // same key everywhere.
        val lowercased = value.lowercase(Locale.ROOT)
        val result = StringBuilder(lowercased.length)
        var i = 0
        // Starting as true drops leading whitespace.
        var lastWasSeparator = true

        while (i < lowercased.length) {
            val codePoint = lowercased.codePointAt(i)
            i += Character.charCount(codePoint)

            // Each run of whitespace becomes one space. Example: "  Foo\t\tBar " becomes "foo
            // bar".
            if (isPythonWhitespace(codePoint)) {
                if (!lastWasSeparator) {
                    result.append(' ')
                    lastWasSeparator = true
                }
            } else {
                result.appendCodePoint(codePoint)
                lastWasSeparator = false
            }
        }

        // Collapsing leaves at most one trailing space, so a single removal is enough.
        if (result.isNotEmpty() && result[result.length - 1] == ' ') {
            result.setLength(result.length - 1)
        }

        return result.toString()
    }
}
