/*
 * The decisions of the set page and the booth tracklist: track rows from a tracklist, hot-cue
 * cards from pins, where a play or seek lands, which liveset a bag or download action acts on,
 * and the moment snapshot of a row. The composables around them only render the results.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.LivesetViewModel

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

/**
 * Plays this set at [startPositionMs]: on the set already playing it seeks there (and resumes
 * when paused); otherwise it starts the offline copy, else the album through the view model,
 * else the resolved liveset. The set then counts as played here.
 */
internal fun playOrSeekThisSet(
    isCurrentSet: Boolean,
    onSeekCurrentToMs: ((Long) -> Unit)?,
    isPlaying: Boolean,
    onTogglePlayPause: () -> Unit,
    resolvedOfflineTrack: LivesetItem?,
    onPlayLiveset: (LivesetItem, Long) -> Unit,
    resolvedLiveset: LivesetItem?,
    viewModel: LivesetViewModel,
    albumId: String?,
    markedAsPlayedLocally: MutableState<Boolean>,
    startPositionMs: Long?,
) {
    if (isCurrentSet && onSeekCurrentToMs != null) {
        startPositionMs?.let { onSeekCurrentToMs(it.coerceAtLeast(0L)) }
        if (!isPlaying) onTogglePlayPause()
    } else {
        val start = (startPositionMs ?: 0L).coerceAtLeast(0L)
        when {
            resolvedOfflineTrack != null -> onPlayLiveset(resolvedOfflineTrack, start)
            !albumId.isNullOrBlank() -> viewModel.playAlbum(albumId, startPositionMs = startPositionMs)
            resolvedLiveset != null -> onPlayLiveset(resolvedLiveset, start)
            else -> return
        }
    }
    markedAsPlayedLocally.value = true
}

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

/** The click of a cue card: play or seek this set at the cue's start. */
internal fun setCueCardAction(
    item: SetCueCardModel,
    isCurrentSet: Boolean,
    onSeekCurrentToMs: (Long) -> Unit,
    isPlaying: Boolean,
    onTogglePlayPause: () -> Unit,
    resolvedOfflineTrack: LivesetItem?,
    onPlayLiveset: (LivesetItem, Long) -> Unit,
    resolvedLiveset: LivesetItem?,
    viewModel: LivesetViewModel,
    albumId: String,
    markedAsPlayedLocally: MutableState<Boolean>,
): () -> Unit = if (resolvedLiveset == null) ({}) else PlayOrSeekCueAction(
    item, isCurrentSet, onSeekCurrentToMs, isPlaying, onTogglePlayPause, resolvedOfflineTrack, onPlayLiveset,
    resolvedLiveset, viewModel, albumId, markedAsPlayedLocally,
)

/** Cue cards of a set: its pins by time, lettered and coloured like the waveform markers. */
internal fun buildSetCueCards(pins: List<PinItem>, rows: List<SetTrackRowModel>, contextTitle: String): List<SetCueCardModel> =
    pins.sortedBy { it.timestamp_seconds }.mapIndexed { index, pin ->
        val sec = pin.timestamp_seconds.coerceAtLeast(0.0)
        val row = rows.lastOrNull { it.timestampSec <= sec }
        SetCueCardModel(
            pin = pin,
            index = index,
            letter = resolveCueLetter(index),
            colorIndex = index % WL_CUE_COUNT,
            momentSec = sec.toFloat(),
            playStartMs = (computeHotCuePreRollSec(sec) * 1000).toLong(),
            label = pin.label,
            contextTitle = contextTitle,
            trackNames = row?.let { listOf(it.artist, it.title).filter { s -> s.isNotBlank() }.joinToString(" – ") }.orEmpty(),
        )
    }

private val WL_CUE_COUNT get() = com.example.beatmonkey.crystal.ui.theme.WL.cue.size

/**
 * Runs [block] on the liveset a bag or download action is for: the resolved one, else the
 * favourite or offline match, else the set on the deck when this is it. Nothing to act on shows a
 * toast.
 */
internal fun withPlayableLiveset(
    primary: LivesetItem?,
    fallback: LivesetItem?,
    offlineFallback: LivesetItem?,
    isCurrentSet: Boolean,
    currentPlayingSet: LivesetItem?,
    fallbackCache: MutableState<LivesetItem?>,
    viewModel: LivesetViewModel,
    albumId: String?,
    context: Context,
    block: (LivesetItem) -> Unit,
) {
    val target = primary?.takeIf { it.id.isNotBlank() }
        ?: fallback
        ?: offlineFallback
        ?: currentPlayingSet?.takeIf { isCurrentSet }
        ?: fallbackCache.value
        ?: albumId?.let { viewModel.albumSongsMap.value[it]?.firstOrNull() }
    if (target != null) {
        fallbackCache.value = target
        block(target)
    } else {
        Toast.makeText(context, context.getString(R.string.wl_set_audio_unavailable), Toast.LENGTH_SHORT).show()
    }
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
    append(listOf(artist, setLabel).filter { it.isNotBlank() }.joinToString(" – "))
    if (title.isNotBlank()) append("\n").append(title)
    if (hasTimestamp && timestampSec >= 0) append(" @ ").append(timeText)
    append("\n").append(pageUrl.ifBlank { legacySetId })
}

/** Adds the row's moment to the favourites, or removes it when it is saved; a failure shows the sync error. */
internal fun toggleTrackMomentInSetDetail(
    effectiveMomentSetId: String,
    resolvedLiveset: LivesetItem,
    matchedFavoriteTrack: LivesetItem?,
    resolvedOfflineTrack: LivesetItem?,
    isCurrentSet: Boolean,
    currentPlayingSet: LivesetItem?,
    crateItem: CrateItem,
    viewModel: LivesetViewModel,
    albumId: String?,
    resolvedSongFallbackState: MutableState<LivesetItem?>,
    context: Context,
    row: SetTrackRowModel,
) {
    withPlayableLiveset(
        resolvedLiveset, matchedFavoriteTrack, resolvedOfflineTrack, isCurrentSet, currentPlayingSet,
        resolvedSongFallbackState, viewModel, albumId, context,
    ) { target ->
        val snapshot = buildSetTrackMomentSnapshot(
            effectiveMomentSetId.ifBlank { target.id }, row,
            crateItem.rawTitle.ifBlank { target.title }, crateItem.dj.ifBlank { target.djName },
        )
        if (!viewModel.toggleTrackMomentFavorite(snapshot)) {
            val msg = viewModel.favoriteMomentsSyncError.value ?: context.getString(R.string.wl_set_tl_fav_track_add_cd)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
