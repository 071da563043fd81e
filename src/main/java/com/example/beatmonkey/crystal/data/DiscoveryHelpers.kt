/*
 * Turns discovery API data into values ready for display. A spotlight HTTP response becomes a
 * success or status-code result, and DJ summaries and details get festival-history and genre text
 * with fallbacks. Navidrome album IDs are screened by format before a getAlbum lookup, and track
 * durations are parsed to seconds. The functions share no state. checkNavidromeAlbumExists is the
 * only one that does I/O, so it must run in a coroutine, and it calls isValidNavidromeAlbumId
 * first so malformed IDs never reach the server.
 */
package com.example.beatmonkey.crystal.data

import retrofit2.Response

/**
 * Hjælpefunktioner for discovery-data:
 * - Spotlight-resultat fra HTTP-svar
 * - Fallbacks for manglende felter (festival_history / additional_genres)
 * - Validering og opslag af Navidrome albumIDs
 * - Parsing af visningstid til sekunder
 */

/**
 * Oversætter spotlight-svaret til succes eller HTTP-fejl med statuskode.
 */
fun resolveSpotlightFetchResult(response: Response<SpotlightItem>): SpotlightFetchResult {
    // Retrofit's body() may be null even on a 2xx response, so Success can carry null; any non-2xx
    // response becomes HttpError with its raw status code.
    return if (response.isSuccessful) {
        SpotlightFetchResult.Success(response.body())
    } else {
        SpotlightFetchResult.HttpError(response.code())
    }
}

val DJSummary.effectiveFestivalHistory: String
    get() {
        // Prioritet: eksplicit felt > known_events fallback > tom streng
        return when {
            // Blank means empty or whitespace only, so a whitespace-only festival_history falls
            // through to known_events.
            festival_history.isNotBlank() -> festival_history
            known_events.isNotBlank() -> known_events
            else -> ""
        }
    }

val DJSummary.effectiveAdditionalGenres: String
    get() {
        // Whitespace-only genres become an empty string; any other value is returned untrimmed.
        return if (additional_genres.isNotBlank()) additional_genres else ""
    }

/**
 * Fuld detail bruger samme fallbacks.
 * - festival-historik fallback til known_events
 * - ellers op til tre liveset-titler der nævner en kendt festival
 */
val DJDetailResponse.effectiveFestivalHistory: String
    get() {
        // The first two branches return from the getter directly; only the else branch builds the
        // list, e.g. titles "Ultra Closing Set", "Studio Mix", "Pacha Night" give "Ultra Closing
        // Set, Pacha Night".
        val explicitFestivalFields = when {
            festival_history.isNotBlank() -> return festival_history
            known_events.isNotBlank() -> return known_events
            else -> livesets
                .asSequence()
                .map { it.title }
                .filter { title ->
                    // Simple keyword heuristic on the liveset title
                    listOf("Festival", "Ultra", "Tomorrowland", "Awakenings", "Pacha", "Sensation").any { kw ->
                        title.contains(kw, ignoreCase = true)
                    }
                }
                .take(3)
                .toList()
        }

        return if (explicitFestivalFields.isEmpty()) "" else explicitFestivalFields.joinToString(", ")
    }

val DJDetailResponse.effectiveAdditionalGenres: String
    get() {
        return if (additional_genres.isNotBlank()) additional_genres else ""
    }

/**
 * Enkel filtrering der afviser demo/temp IDs
 * og kun godkender kendte albumID-formater.
 */
fun isValidNavidromeAlbumId(id: String?): Boolean {
    if (id.isNullOrBlank()) return false

    val clean = id.trim()

    // Afvis klare demo/temp-ids
    val invalidPrefixes = listOf("lief_", "demo_", "fallback_", "temp_", "mock_", "local_", "test_")
    // The prefix check ignores case, so an ID starting with "Demo_" is rejected before any pattern
    // is tried.
    if (invalidPrefixes.any { clean.startsWith(it, ignoreCase = true) }) return false

    val hex32 = "^[0-9a-fA-F]{32}$".toRegex()
    val base64Like = "^[A-Za-z0-9+/=_-]{20,28}$".toRegex()
    val uuidLike = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$".toRegex()

    // Flere albumID-formater derefter
    val generalLong = "^[A-Za-z0-9+/=_-]{16,64}$".toRegex()

    // generalLong admits any 16 to 64 characters from its set, so a 36-character UUID or a
    // 20-character token passes either way.
    return clean.matches(hex32) || clean.matches(base64Like) || clean.matches(uuidLike) || clean.matches(generalLong)
}

/**
 * Tjekker albummet via Navidrome `getAlbum`.
 * - false for ugyldigt ID-format
 * - true hvis opslaget fejler
 */
suspend fun checkNavidromeAlbumExists(albumId: String): Boolean {
    if (!isValidNavidromeAlbumId(albumId)) return false

    return try {
        val response = NavidromeClient.apiService.getAlbumDetails(albumId)
        // Subsonic/Navidrome: status må være "ok" og album må eksistere
        response.subsonicResponse.status.equals("ok", ignoreCase = true) &&
                response.subsonicResponse.album != null
    } catch (e: Exception) {
        // Ved fejl antages albummet at eksistere
        true
    }
}

/**
 * Parse "mm:ss" or "hh:mm:ss" to total seconds, null for zero or invalid input.
 */
fun parseDisplayTimeToSeconds(displayTime: String?): Int? {
    if (displayTime.isNullOrBlank()) return null

    val cleaned = displayTime.trim()
        .removeSurrounding("[", "]")
        .removeSurrounding("(", ")")
        .trim()

    // Common "no duration" markers
    if (cleaned in setOf("--", "0:00", "--:--", "00:00")) return null

    // Any other part count, such as a bare "45" or four segments, yields null.
    val parts = cleaned.split(":")
    return try {
        when (parts.size) {
            2 -> {
                // A non-numeric part returns null from the whole function, e.g. "3:xx".
                val m = parts[0].trim().toIntOrNull() ?: return null
                val s = parts[1].trim().toIntOrNull() ?: return null
                if (m == 0 && s == 0) null else m * 60 + s
            }
            3 -> {
                val h = parts[0].trim().toIntOrNull() ?: return null
                val m = parts[1].trim().toIntOrNull() ?: return null
                val s = parts[2].trim().toIntOrNull() ?: return null
                // E.g. "1:02:03" gives 3723; "0:00:00" is not in the marker set but is caught here
                // as zero.
                if (h == 0 && m == 0 && s == 0) null else h * 3600 + m * 60 + s
            }
            else -> null
        }
    } catch (_: Exception) {
        null
    }
}
