/*
 * The pure decisions behind the set page and the booth tracklist: track rows and their timing
 * from a tracklist, cue cards from pins, where the primary button starts, the transition start of
 * a row, the share text of a track, and the Spotify search a row opens.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.data.TracklistResponse

/** A track's span on the set timeline, as the cue cards read it. */
typealias SetTrackSpan = WaveformTrackSpan

/**
 * One row per track, timed by the waveform spans (so rows and spans share their index). The row
 * under [positionMs] is current on the set that plays, with its progress; pins mark the rows
 * they fall in.
 */
internal fun buildSetTrackRowModels(
    tracklist: TracklistResponse?,
    durationSec: Long,
    isCurrentSet: Boolean,
    positionMs: Long,
    pins: List<PinItem>,
): List<SetTrackRowModel> {
    val tracks = tracklist?.tracks.orEmpty()
    if (tracks.isEmpty()) return emptyList()
    val spans = buildWaveformTrackSpans(tracklist, durationSec)
    val cues = buildWaveformCueMarkers(pins)
    val posSec = positionMs / 1000f
    return tracks.mapIndexed { index, track ->
        val span = spans[index]
        val current = isCurrentSet && posSec >= span.startSec && posSec < span.endSec
        SetTrackRowModel(
            index = index,
            trackNumber = track.effectivePosition,
            timestampSec = if (track.hasValidTimestamp) track.effectiveTimestampSeconds else span.startSec.toLong(),
            endSec = span.endSec.toLong(),
            displayTime = track.effectiveTimestampDisplay,
            hasValidTimestamp = track.hasValidTimestamp,
            title = track.effectiveTitle,
            artist = track.effectiveArtist,
            mashupWith = null,
            isId = isIdTrack(track),
            mixBeforeSec = span.mixSec.toInt(),
            isCurrent = current,
            currentProgressFraction = if (current) ((posSec - span.startSec) / (span.endSec - span.startSec)).coerceIn(0f, 1f) else 0f,
            cueBadges = cues.filter { it.momentSec >= span.startSec && it.momentSec < span.endSec },
            rawTrack = track,
        )
    }
}

/** The moment a row stands for in a set, as the favourites store keeps it. */
internal fun buildSetTrackMomentSnapshot(setId: String, row: SetTrackRowModel, setTitle: String?, djName: String?): TrackMomentSnapshot =
    row.rawTrack.toTrackMomentSnapshot(setId = setId, setTitle = setTitle, djName = djName, sourceRowIndex = row.index)

/** The transition of a row starts its mix-in earlier, plus 10 s of run-up, never before 0. */
internal fun computeTrackTransitionStartMs(timestampSec: Long, mixBeforeSec: Int): Long =
    ((timestampSec - mixBeforeSec - 10L).coerceAtLeast(0L)) * 1000L

/** Where the primary button starts: pause/resume keep the position; play starts at 0 or resumes. */
internal fun resolveSetPrimaryTapTargetMs(
    primaryAction: SetPrimaryAction,
    isCurrentSet: Boolean,
    currentPositionMs: Long,
    effectiveDurationSec: Long,
    markedAsPlayedLocally: Boolean,
): Long? = when {
    isCurrentSet -> null
    primaryAction.kind == SetPrimaryActionKind.RESUME && !markedAsPlayedLocally ->
        primaryAction.resumePositionMs?.takeIf { effectiveDurationSec <= 0 || it < effectiveDurationSec * 1000L }
    else -> 0L
}

/** Opens Spotify's search for the track, or the web search when the app is missing. */
internal fun launchSpotifyTrackSearch(context: Context, artist: String, title: String) {
    val query = listOf(artist, title).filter { it.isNotBlank() }.joinToString(" ")
    if (query.isBlank()) return
    val app = Intent(Intent.ACTION_VIEW, Uri.parse("spotify:search:" + Uri.encode(query))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/search/" + Uri.encode(query))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(app) }.recoverCatching { context.startActivity(web) }
}

/**
 * The text shared with a track: "Artist – Title", the set it plays in and at what time, and the
 * link (a set page link, or the legacy set id when no link was made).
 */
internal fun buildSetTrackShareText(
    setLabel: String,
    artist: String,
    title: String,
    timeText: String,
    legacySetId: String,
    timestampSec: Long,
    hasTimestamp: Boolean,
    pageUrl: String,
): String = buildString {
    append(listOf(artist, title).filter { it.isNotBlank() }.joinToString(" – "))
    if (setLabel.isNotBlank()) append("\n").append(setLabel)
    if (hasTimestamp && timestampSec >= 0) append(" @ ").append(timeText)
    append("\n").append(pageUrl.ifBlank { legacySetId })
}
