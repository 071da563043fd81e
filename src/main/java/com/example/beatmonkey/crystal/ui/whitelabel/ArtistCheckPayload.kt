/*
 * Turns a raw error body into an ArtistCheck: parse finds the object that holds artist_check and
 * checks its code, then fromDetail reads the block field by field. Both return null when the block
 * is absent or is not an object. Missing or mistyped fields inside the block default to empty
 * strings or empty lists instead. Callers that already hold a detail object can call fromDetail
 * directly.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Recognizes the artist-name-check block out of a JSON error body.
 *
 * Two body shapes are accepted:
 *   * A `detail` object holding the block: `{ detail: { code, artist_check, ... } }`.
 *   * The block at the top level: `{ code, artist_check, ... }`.
 *
 * When a `code` is present it must be `artist_unverified`. A malformed or
 * unexpected body returns null rather than throwing.
 */
object ArtistCheckPayload {
    private const val CODE = "artist_unverified"

    fun parse(raw: String?): ArtistCheck? {
        if (raw.isNullOrBlank()) return null
        return try {
            val element = JsonParser.parseString(raw)
            if (!element.isJsonObject) return null
            val root = element.asJsonObject
            val detail = when {
                // A detail object takes precedence even when it lacks artist_check; fromDetail
                // then returns null rather than falling back to the top level.
                root.has("detail") && root.get("detail").isJsonObject -> root.getAsJsonObject("detail")
                root.has("artist_check") -> root
                else -> null
            } ?: return null
            // A code that is not a primitive makes asString throw, and the catch turns that into
            // null; a missing code passes the check.
            if (detail.has("code") && detail["code"].asString != CODE) return null
            fromDetail(detail)
        } catch (exc: Exception) {
            null
        }
    }

    /** The expected spelling when it differs from the detected one by capitalization only. */
    fun casingSuggestion(detected: String, expected: String): String? =
        expected.trim().takeIf { it.isNotBlank() && it.equals(detected.trim(), ignoreCase = true) && it != detected.trim() }

    fun casingMessage(detected: String, fix: String): String =
        "The artist is saved as \"$detected\", the tracklist search expects \"$fix\"."

    fun blockMessage(detected: String, expected: String): String =
        "The artist \"${detected.ifBlank { "unknown" }}\" does not match \"${expected.ifBlank { "unknown" }}\"."

    fun fromDetail(detail: JsonObject?): ArtistCheck? {
        if (detail == null) return null
        val block = detail["artist_check"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        return ArtistCheck(
            status = block.stringOrEmpty("status"),
            reason = block.stringOrEmpty("reason"),
            storedArtist = block.stringOrEmpty("stored_artist"),
            effectiveArtist = block.stringOrEmpty("effective_artist"),
            suggested = block["suggested"]?.takeIf { it.isJsonPrimitive }?.asString?.ifBlank { null },
            candidates = block.stringList("candidates"),
            ambiguous = block.stringList("ambiguous"),
        )
    }

    private fun JsonObject.stringOrEmpty(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun JsonObject.stringList(key: String): List<String> {
        val arr = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        // Non-primitive and blank entries are dropped, while numbers become strings, so ["A", "",
        // 3] yields ["A", "3"].
        return arr.mapNotNull { el ->
            if (el.isJsonPrimitive) el.asString.takeIf { it.isNotBlank() } else null
        }
    }
}
