/*
 * Models one artist check as an immutable value whose fix flag and summary line are recomputed
 * from its fields on every access, with no state kept between calls.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/**
 * The parsed `artist_check` block returned alongside an artist-name
 * resolution result.
 *
 *   * [status]  - the check's outcome, e.g. "mismatch" or "ambiguous".
 *   * [reason]  - a short explanation of the outcome.
 *   * [storedArtist] - the artist value that was stored.
 *   * [effectiveArtist] - the artist value that was effectively used.
 *   * [suggested] - a suggested artist, or null when none was given.
 *   * [candidates] - close matches for the artist.
 *   * [ambiguous] - matches that could not be told apart.
 *
 * Rendering: [summary] produces the "Now: X · Found: Y" one-liner.
 */
data class ArtistCheck(
    val status: String,
    val reason: String,
    val storedArtist: String,
    val effectiveArtist: String,
    val suggested: String?,
    val candidates: List<String>,
    val ambiguous: List<String>,
) {
    /** The artist as the library has it, and as the tracklist search expects it. */
    val detectedArtist: String get() = storedArtist
    val expectedArtist: String get() = effectiveArtist.ifBlank { suggested.orEmpty() }

    /** Names to offer as the fix: the suggestion first, then candidates and ambiguous matches. */
    val fixSuggestions: List<String>
        get() = (listOfNotNull(suggested) + candidates + ambiguous).filter { it.isNotBlank() }.distinct()

    /** Only the capitalization differs between the stored and the expected artist. */
    val looksLikeLowercase: Boolean
        get() = ArtistCheckPayload.casingSuggestion(detectedArtist, expectedArtist) != null

    /** True when the status is "mismatch" or "ambiguous". */
    val needsFix: Boolean
        get() = status == "mismatch" || status == "ambiguous"

    /**
     * "Now: <stored> · Found: <suggestion>". Falls back to the first
     * [candidates] entry when there is no [suggested] value, and leaves the
     * "Found" part out when neither is available.
     */
    fun summary(): String {
        // An explicit suggestion always wins over the candidates; because ArtistCheckPayload turns
        // a blank suggestion into null, a blank one from there falls through to the first
        // candidate.
        val found = suggested ?: candidates.firstOrNull()
        return buildString {
            append("Now: ")
            // A blank stored artist prints as "unknown", so stored "" with suggested "Foo" gives
            // "Now: unknown · Found: Foo".
            append(storedArtist.ifBlank { "unknown" })
            if (!found.isNullOrBlank()) {
                append(" · Found: ")
                append(found)
            }
        }
    }
}
