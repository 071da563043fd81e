/*
 * Packages the state of the set detail screen into a one-argument function object that is meant to
 * be called with a LazyListScope. Every constructor value is fixed when the object is created.
 * Plain values such as isPlaying or currentPosition are snapshots, while the MutableState fields
 * and the callbacks stay live, so writes through them reach whoever holds the same state. On each
 * call the stored values and the incoming scope are passed, in declaration order, to
 * setDetailListItems, which does the actual work. Nothing here reads or changes the values
 * itself, so fresh snapshots need a new instance.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import kotlinx.coroutines.CoroutineScope

// Builds the set detail list content inside a LazyListScope from the captured screen state
public class SetDetailListContent(
    public val isOffline: Boolean,
    public val otherSets: List<CatalogueSetItem>,
    public val alsoAtSets: List<CatalogueSetItem>,
    public val cueCards: List<SetCueCardModel>,
    public val trackRows: List<SetTrackRowModel>,
    public val onBack: () -> Unit,
    public val crateItem: CrateItem,
    public val colors: WhiteLabelColors,
    public val vinylSlide: Animatable<Float, AnimationVector1D>,
    public val onDjClick: (String) -> Unit,
    public val vinylAlbumId: String,
    public val markedAsPlayedLocally: MutableState<Boolean>,
    public val onFestivalClick: (String) -> Unit,
    public val effectiveDurationSec: Long,
    public val idCount: Int,
    public val isCurrentSet: Boolean,
    public val verifiedYoutubeUrl: MutableState<String?>,
    public val primaryAction: SetPrimaryAction,
    public val isPlaying: Boolean,
    public val onTogglePlayPause: () -> Unit,
    public val currentPosition: Long,
    public val activeTrackMenuRow: MutableState<SetTrackRowModel?>,
    public val onSeek: (Long) -> Unit,
    public val isTracklistLoading: Boolean,
    public val resolvedOfflineTrack: LivesetItem?,
    public val onPlaySet: (LivesetItem, Long?) -> Unit,
    public val resolvedLiveset: LivesetItem,
    public val viewModel: LivesetViewModel,
    public val albumId: String,
    public val isFavorite: Boolean,
    public val currentPlayingSet: LivesetItem?,
    public val showAddTracklistDialog: MutableState<Boolean>,
    public val matchedFavoriteTrack: LivesetItem?,
    public val context: Context,
    public val isDownloading: Boolean,
    public val downloadStatusMap: Map<String, DownloadStatus>,
    public val activeIdentifyRow: MutableState<SetTrackRowModel?>,
    public val trackSpans: List<WaveformTrackSpan>,
    public val cueMarkers: List<WaveformCueMarker>,
    public val progressSec: Float?,
    public val activeTab: MutableState<SetDetailTab>,
    public val followedIdIndexes: MutableState<Set<Int>>,
    public val showShareSheet: MutableState<Boolean>,
    public val showRefileSheet: MutableState<Boolean>,
    public val resolvedSongFallback: MutableState<LivesetItem?>,
    public val scope: CoroutineScope,
    public val favoriteMomentKeys: State<Set<String>>,
    public val favoriteMoments: State<List<TrackMomentSnapshot>>,
    public val onAlbumClick: (String) -> Unit,
) : (LazyListScope) -> Unit {
    // The single argument is the LazyListScope the list content is built in. The argument order must
    // match that function's parameters exactly. Many neighbouring values share a type, such as
    // several Longs, Booleans and LivesetItems, so a swap would still compile.
    override fun invoke(listScope: LazyListScope) =
        setDetailListItems(isOffline, otherSets, alsoAtSets, cueCards, trackRows, onBack, crateItem, colors, vinylSlide, onDjClick, vinylAlbumId, markedAsPlayedLocally, onFestivalClick, effectiveDurationSec, idCount, isCurrentSet, verifiedYoutubeUrl, primaryAction, isPlaying, onTogglePlayPause, currentPosition, activeTrackMenuRow, onSeek, isTracklistLoading, resolvedOfflineTrack, onPlaySet, resolvedLiveset, viewModel, albumId, isFavorite, currentPlayingSet, showAddTracklistDialog, matchedFavoriteTrack, context, isDownloading, downloadStatusMap, activeIdentifyRow, trackSpans, cueMarkers, progressSec, activeTab, followedIdIndexes, showShareSheet, showRefileSheet, resolvedSongFallback, scope, favoriteMomentKeys, favoriteMoments, onAlbumClick, listScope)
}
