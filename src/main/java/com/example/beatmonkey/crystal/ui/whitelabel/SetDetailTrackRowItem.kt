/*
 * Renders one track row of a set's tracklist inside a lazy list. For the given index it draws a
 * mix connector when the track mixes in after an earlier one, then works out whether the row is
 * followed and whether it is a favorite moment. It then builds remembered callback objects for
 * play, identify, follow, menu, moment resolution, album and store actions and hands them all to
 * TrackRow. The MutableState holders come from the caller and are passed into those callbacks, so
 * every row shares the same instances.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.isTrackMomentRowFavorite
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * Constructor values are fixed for this item builder, while the State fields are read through
 * value during composition, so changes to them recompose the row.
 */
internal class SetDetailTrackRowItem(
    private val items: List<SetTrackRowModel>,
    private val effectiveMomentSetId: String,
    private val crateItem: CrateItem,
    private val context: Context,
    private val markedAsPlayedLocally: MutableState<Boolean>,
    private val isCurrentSet: Boolean,
    private val onSeekCurrentToMs: (Long) -> Unit,
    private val isPlaying: Boolean,
    private val onTogglePlayPause: Function0<Unit>,
    private val resolvedOfflineTrack: LivesetItem?,
    private val onPlayLiveset: (LivesetItem, Long) -> Unit,
    private val resolvedLiveset: LivesetItem,
    private val viewModel: LivesetViewModel,
    private val albumId: String,
    private val activeIdentifyRow: MutableState<SetTrackRowModel?>,
    private val followedIdIndexes: MutableState<Set<Int>>,
    private val activeTrackMenuRow: MutableState<SetTrackRowModel?>,
    private val matchedFavoriteTrack: LivesetItem?,
    private val resolvedSongFallback: MutableState<LivesetItem?>,
    private val currentPlayingSet: LivesetItem?,
    private val scope: CoroutineScope,
    private val favoriteMomentKeys: State<Set<String>>,
    private val favoriteMoments: State<List<TrackMomentSnapshot>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        // Only later tracks with a positive mix get a connector: a row with index 0 never shows
        // one, nor does a mixBeforeSec of 0 or less; index 3 with mixBeforeSec 12 draws
        // MixConnector with mixSec 12.
        if (row.index > 0 && row.mixBeforeSec > 0) {
            MixConnector(mixSec = row.mixBeforeSec)
        }
        // Follow status checks the row's own index field, not the lazy-list index parameter.
        val isFollowed = row.index in followedIdIndexes.value
        // Crate values win when they are not blank; an empty or whitespace-only rawTitle falls
        // back to the resolved liveset title, and the next line does the same for the DJ name.
        val setTitleForMoment = if (crateItem.rawTitle.isNotBlank()) crateItem.rawTitle else resolvedLiveset.title
        val setDjForMoment = if (crateItem.dj.isNotBlank()) crateItem.dj else resolvedLiveset.djName
        // Built with the same set id that the favorite check below receives, so the snapshot and
        // the favorite lookup refer to the same set.
        val rowSnapshot =
            buildSetTrackMomentSnapshot(
                setId = effectiveMomentSetId,
                row = row,
                setTitle = setTitleForMoment,
                djName = setDjForMoment,
            )
        // Recomputed on every composition from the current favorite keys and moments, with no
        // remember around it.
        val isTrackFavorite =
            isTrackMomentRowFavorite(
                effectiveMomentSetId,
                rowSnapshot,
                favoriteMomentKeys.value,
                favoriteMoments.value,
            )
        // ID rows get null here, so TrackRow receives no store handler for them.
        val openTracklistInStoreCb =
            if (row.isId) {
                null
            } else {
                remember(context, row) { OpenTrackSearchAction(context, row) }
            }
        // The keys cover exactly the twelve values SetDetailPlayTrackLambda captures. A change to
        // any of them builds a new callback, and a captured value left out of the keys would stay
        // stale in the remembered object.
        val playTrackCb =
            remember(
                row,
                markedAsPlayedLocally,
                isCurrentSet,
                onSeekCurrentToMs,
                isPlaying,
                onTogglePlayPause,
                resolvedOfflineTrack,
                onPlayLiveset,
                resolvedLiveset,
                viewModel,
                albumId,context
            ) {
                // Positional arguments follow the constructor order, which differs from the key
                // order above: context comes second and markedAsPlayedLocally comes last.
                PlayOrSeekSetAction(
                    row,
                    context,
                    isCurrentSet,
                    onSeekCurrentToMs,
                    isPlaying,
                    onTogglePlayPause,
                    resolvedOfflineTrack,
                    onPlayLiveset,
                    resolvedLiveset,
                    viewModel,
                    albumId,
                    markedAsPlayedLocally,
                )
            }
        // Keys hold the MutableState object itself, not its value, so writes to activeIdentifyRow
        // don't rebuild this callback.
        val identifyTrackCb =
            remember(activeIdentifyRow, row) { SetActiveIdentifyAction(row, activeIdentifyRow) }
        val followTrackCb =
            remember(followedIdIndexes, row, context) { ToggleFollowAction(row, context, followedIdIndexes) }
        val trackMenuCb = remember(activeTrackMenuRow, row) { SetActiveTrackMenuAction(row, activeTrackMenuRow) }
        // All twelve captured values are keys, so the resolver is rebuilt when the set id, the
        // crate, any resolved or playing item, or the row changes.
        val onResolveMoment =
            remember(
                effectiveMomentSetId,
                resolvedLiveset,
                matchedFavoriteTrack,
                resolvedOfflineTrack,
                resolvedSongFallback,
                isCurrentSet,
                currentPlayingSet,
                viewModel,
                context,
                crateItem,
                albumId,
                row
            ) {
                ToggleTrackMomentAction(
                    row,
                    effectiveMomentSetId,
                    resolvedLiveset,
                    matchedFavoriteTrack,
                    resolvedOfflineTrack,
                    isCurrentSet,
                    currentPlayingSet,
                    crateItem,
                    viewModel,
                    albumId,
                    resolvedSongFallback,
                    context
                )
            }
        // The six keys match the six captured values, including scope, so a new scope yields a new
        // share callback.
        val openArtistAlbumCb =
            remember(row, resolvedLiveset, albumId, context,scope,crateItem) {
                ShareTrackAction(row, resolvedLiveset, context, scope, albumId, crateItem)
            }
        // matchStoreArtworkClipToPlaylist is always true for rows drawn here.
        TrackRow(
            row = row,
            isFollowed = isFollowed,
            onPlayTrack = playTrackCb,
            onIdentifyTrack = identifyTrackCb,
            onToggleFollowTrack = followTrackCb,
            onOpenTrackMenu = trackMenuCb,
            isTrackMomentFavorite = isTrackFavorite,
            onResolveTrackForMoment = onResolveMoment,
            onOpenArtistAlbumForTrack = openArtistAlbumCb,
            onOpenTrackInStore = openTracklistInStoreCb,
            matchStoreArtworkClipToPlaylist = true,
        )
    }
}
