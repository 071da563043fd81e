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
import com.example.beatmonkey.crystal.ui.components.shareTrack
import com.example.beatmonkey.crystal.ui.toTracklistTrack
import kotlinx.coroutines.CoroutineScope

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
): () -> Unit = if (resolvedLiveset == null) ({
    playOrSeekThisSet(
        isCurrentSet, onSeekCurrentToMs, isPlaying, onTogglePlayPause, resolvedOfflineTrack, onPlayLiveset,
        resolvedLiveset, viewModel, albumId, markedAsPlayedLocally, item.playStartMs,
    )
}) else PlayOrSeekCueAction(
    item, isCurrentSet, onSeekCurrentToMs, isPlaying, onTogglePlayPause, resolvedOfflineTrack, onPlayLiveset,
    resolvedLiveset, viewModel, albumId, markedAsPlayedLocally,
)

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

/** The booth row action that shares the track with a link into the set. */
internal fun addTracklistForRow(row: SetTrackRowModel, djName: String?, setTitle: String, setId: String, context: Context, scope: CoroutineScope) =
    shareTrack(context = context, track = row.rawTrack.toTracklistTrack(djName = djName.orEmpty()), setName = setTitle, setId = setId, coroutineScope = scope)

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
