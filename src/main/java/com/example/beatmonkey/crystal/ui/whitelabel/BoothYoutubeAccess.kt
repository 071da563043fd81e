/*
 * Decides whether a booth recording can be opened on YouTube at the current playback position, or
 * whether to fall back to a YouTube search. lookupBoothRecordingSource fetches a source with a
 * timeout, and classifyRecordingSource turns the response into a lookup status.
 * shouldAcceptBoothYoutubeLookup and forSet keep only the newest lookup for the set on screen.
 * resolveBoothYoutubeTarget then picks a direct video or a search, and launchBoothYoutubeTarget
 * runs it. decideBoothYoutubePendingLaunch tells a tap made before the lookup finished whether to
 * wait, launch or be dropped.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.RecordingSourceResponse

import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

internal const val BOOTH_YOUTUBE_LOOKUP_TIMEOUT_MS = 8_000L
internal const val BOOTH_YOUTUBE_PENDING_MAX_AGE_MS = 12_000L

private val LIBRARY_ID_REGEX = Regex("^[A-Za-z0-9_-]{4,32}$")
private val YOUTUBE_ID_REGEX = Regex("^[A-Za-z0-9_-]{11}$")

/**
 * Rejects ids with leading or trailing whitespace and ids starting with "al-". The rest must be 4
 * to 32 letters, digits, underscores or hyphens.
 */
internal fun isBoothRecordingId(setId: String): Boolean =
    setId.trim() == setId &&
        !setId.startsWith("al-") &&
        LIBRARY_ID_REGEX.matches(setId)

internal fun classifyRecordingSource(
    requestedId: String,
    attempt: Int,
    response: RecordingSourceResponse,
): BoothYoutubeLookup {
    val videoId = response.youtubeId?.trim()
    return when {
        // Branches are checked in order and the first match wins, so a blank youtubeId gives
        // NO_SOURCE before its format is checked. A negative server duration is stored as 0, which
        // durationsCompatible treats as unknown.
        !response.found || videoId.isNullOrEmpty() ->
            BoothYoutubeLookup(requestedId, attempt, BoothYoutubeLookupStatus.NO_SOURCE)
        !YOUTUBE_ID_REGEX.matches(videoId) ->
            BoothYoutubeLookup(requestedId, attempt, BoothYoutubeLookupStatus.MISMATCH)
        response.songId != requestedId ->
            BoothYoutubeLookup(requestedId, attempt, BoothYoutubeLookupStatus.MISMATCH)
        // A non-blank URL that is not a valid watch link, or points at another video, is a mismatch
        response.youtubeUrl?.takeIf(String::isNotBlank)?.let { youtubeWatchId(it).orEmpty() }
            .let { urlId -> urlId != null && urlId != videoId } ->
            BoothYoutubeLookup(requestedId, attempt, BoothYoutubeLookupStatus.MISMATCH)
        else -> BoothYoutubeLookup(
            setId = requestedId,
            attempt = attempt,
            status = BoothYoutubeLookupStatus.FOUND,
            videoId = videoId,
            kind = when (response.source) {
                "youtube_import_path" -> BoothYoutubeSourceKind.IMPORT_PATH
                "library_metadata" -> BoothYoutubeSourceKind.LIBRARY_METADATA
                else -> BoothYoutubeSourceKind.UNSPECIFIED
            },
            serverDurationSeconds = response.durationSeconds.coerceAtLeast(0),
        )
    }
}

// Unknown durations are treated as compatible; otherwise allow 15 s or 2 % of the longer one
internal fun durationsCompatible(serverDurationSeconds: Long, playerDurationMs: Long): Boolean {
    // Zero or negative on either side counts as unknown, so the lookup is still used.
    if (serverDurationSeconds <= 0L || playerDurationMs <= 0L) return true
    val serverMs = serverDurationSeconds * 1_000L
    // A 3,600 s set against a 3,650,000 ms player gives a tolerance of 73,000 ms, and the 50,000
    // ms gap is accepted. For a 300 s set, 2 % is only 6,000 ms, so the 15,000 ms floor applies.
    val tolerance = maxOf(
        15_000L,
        maxOf(serverMs, playerDurationMs) * 2L / 100L,
    )
    return kotlin.math.abs(serverMs - playerDurationMs) <= tolerance
}

/**
 * Only http or https watch links on the three listed hosts yield an id. Any other host or path
 * gives null.
 */
private fun youtubeWatchId(url: String): String? = try {
    val uri = URI(url.trim())
    val host = uri.host?.lowercase(Locale.ROOT)
    if (
        uri.scheme !in setOf("https", "http") ||
        host !in setOf("www.youtube.com", "youtube.com", "m.youtube.com") ||
        uri.path != "/watch"
    ) {
        null
    } else {
        // Takes the first v= parameter from the raw, undecoded query and keeps it only if it is
        // exactly 11 id characters.
        uri.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("v=") }
            ?.removePrefix("v=")
            ?.takeIf(YOUTUBE_ID_REGEX::matches)
    }
} catch (_: Exception) {
    // A URL that URI cannot parse gives null rather than throwing.
    null
}

internal suspend fun lookupBoothRecordingSource(
    setId: String,
    attempt: Int,
    timeoutMs: Long = BOOTH_YOUTUBE_LOOKUP_TIMEOUT_MS,
    fetch: suspend (String) -> RecordingSourceResponse,
): BoothYoutubeLookup {
    // Ids that fail the booth format skip the fetch entirely.
    if (!isBoothRecordingId(setId)) {
        return BoothYoutubeLookup(setId, attempt, BoothYoutubeLookupStatus.NO_SOURCE)
    }
    val response = try {
        withTimeoutOrNull(timeoutMs) { fetch(setId) }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        null
    }
    // A timeout or any other exception leaves response null, which maps to FAILED.
    return response?.let { classifyRecordingSource(setId, attempt, it) }
        ?: BoothYoutubeLookup(setId, attempt, BoothYoutubeLookupStatus.FAILED)
}

/**
 * An equal attempt is accepted, so a result can replace the LOADING entry of the same attempt. If
 * the current attempt is 2, an incoming attempt 1 is rejected. A lookup stored for another set is
 * always replaced.
 */
internal fun shouldAcceptBoothYoutubeLookup(
    current: BoothYoutubeLookup?,
    incoming: BoothYoutubeLookup,
    currentSetId: String,
): Boolean = incoming.setId == currentSetId && (
    current?.setId != currentSetId || incoming.attempt >= current.attempt
)

/**
 * An empty currentSetId never matches, even against a lookup with an empty setId.
 */
internal fun BoothYoutubeLookup?.forSet(currentSetId: String): BoothYoutubeLookup? =
    this?.takeIf { currentSetId.isNotEmpty() && setId == currentSetId }

/**
 * The lookup is pending while no lookup exists for the set or it is still LOADING. Non-booth ids
 * are never pending.
 */
internal fun isBoothYoutubeLookupPending(
    lookup: BoothYoutubeLookup?,
    currentSetId: String,
): Boolean = isBoothRecordingId(currentSetId) &&
    lookup.forSet(currentSetId)?.status.let { status ->
        status == null || status == BoothYoutubeLookupStatus.LOADING
    }

internal fun buildBoothYoutubeSearchQuery(djName: String, setTitle: String): String =
    if (djName.isBlank() && setTitle.isBlank()) {
        ""
    } else {
        // "DJ  X" with "Sunrise" gives "DJ X Sunrise liveset". The empty result for two blank
        // inputs is what resolveBoothYoutubeTarget maps to Unavailable.
        listOf(djName, setTitle, "liveset")
            .joinToString(" ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

/**
 * URLEncoder uses form encoding, so spaces become "+".
 */
internal fun buildBoothYoutubeSearchUrl(query: String): String =
    "https://www.youtube.com/results?search_query=${URLEncoder.encode(query, "UTF-8")}"

internal fun resolveBoothYoutubeTarget(
    currentSetId: String,
    lookup: BoothYoutubeLookup?,
    positionMs: Long,
    playerDurationMs: Long,
    djName: String,
    setTitle: String,
): BoothYoutubeTarget {
    val currentLookup = lookup.forSet(currentSetId)
    // A FOUND lookup whose duration disagrees with the player falls through to a search.
    if (
        currentLookup?.status == BoothYoutubeLookupStatus.FOUND &&
        currentLookup.videoId != null &&
        durationsCompatible(currentLookup.serverDurationSeconds, playerDurationMs)
    ) {
        // The position is floored to whole seconds: 90,500 ms gives 90.
        return BoothYoutubeTarget.SourceAt(
            videoId = currentLookup.videoId,
            kind = currentLookup.kind ?: BoothYoutubeSourceKind.UNSPECIFIED,
            startSec = positionMs.coerceAtLeast(0) / 1_000L,
        )
    }
    val query = buildBoothYoutubeSearchQuery(djName, setTitle)
    return if (query.isEmpty()) {
        BoothYoutubeTarget.Unavailable
    } else {
        // The failed flag is set only for FAILED. NO_SOURCE and MISMATCH give a plain search.
        BoothYoutubeTarget.Search(
            query = query,
            lookupFailed = currentLookup?.status == BoothYoutubeLookupStatus.FAILED,
        )
    }
}

/**
 * Each start call reports whether it launched. The web URL is tried only if the app URI was
 * refused.
 */
internal fun launchBoothYoutubeTarget(
    target: BoothYoutubeTarget,
    start: (String) -> Boolean,
): Boolean = when (target) {
    is BoothYoutubeTarget.SourceAt ->
        start(target.appUri) || start(target.webUrl)
    is BoothYoutubeTarget.Search -> start(target.url)
    BoothYoutubeTarget.Unavailable -> false
}

internal fun decideBoothYoutubePendingLaunch(
    pending: BoothYoutubePendingLaunch?,
    currentSetId: String,
    lookup: BoothYoutubeLookup?,
    nowMs: Long,
    isResumed: Boolean,
    maxAgeMs: Long = BOOTH_YOUTUBE_PENDING_MAX_AGE_MS,
): BoothYoutubePendingDecision {
    if (pending == null) return BoothYoutubePendingDecision.NONE
    // A negative age, from a clock that moved back, is dropped like a stale one. With
    // requestedAtMs 1,000 and nowMs 14,000, the age of 13,000 ms exceeds 12,000 ms.
    if (
        pending.setId != currentSetId ||
        nowMs - pending.requestedAtMs !in 0L..maxAgeMs
    ) {
        return BoothYoutubePendingDecision.DROP
    }
    val state = lookup.forSet(currentSetId)
    // A lookup older than the tap's attempt is still waited on.
    if (
        state == null ||
        state.attempt < pending.attempt ||
        state.status == BoothYoutubeLookupStatus.LOADING
    ) {
        return BoothYoutubePendingDecision.WAIT
    }
    // Once the lookup has settled, a tap made while not resumed is dropped rather than kept.
    return if (isResumed) BoothYoutubePendingDecision.LAUNCH else BoothYoutubePendingDecision.DROP
}

/**
 * An input of 3,725 gives "1:02:05" and 125 gives "2:05". Negative input gives "0:00".
 */
internal fun formatBoothYoutubeStart(startSec: Long): String {
    val safe = startSec.coerceAtLeast(0)
    val hours = safe / 3_600
    val minutes = (safe % 3_600) / 60
    val seconds = safe % 60
    return if (hours > 0) {
        String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
    }
}
