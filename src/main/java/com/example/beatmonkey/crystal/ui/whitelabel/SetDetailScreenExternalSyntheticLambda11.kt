/*
 * Packages the state of the set detail screen into a one-argument function object that is meant to
 * be called with a LazyListScope. Every constructor value is fixed when the object is created.
 * Plain values such as isPlaying or position are snapshots, while the MutableState fields
 * and the callbacks stay live, so writes through them reach whoever holds the same state. On each
 * call the stored values and the incoming scope are passed, in declaration order, to
 * setDetailScreenLambda11, which does the actual work. Nothing here reads or changes the values
 * itself, so fresh snapshots need a new instance. The field names are the decompiler's;
 * setDetailScreenLambda11 names each value by its use.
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
public class SetDetailScreenExternalSyntheticLambda11(
    public val enabled: Boolean,
    public val items: List<CatalogueSetItem>,
    public val others: List<CatalogueSetItem>,
    public val extras: List<SetCueCardModel>,
    public val rows: List<SetTrackRowModel>,
    public val onClick: () -> Unit,
    public val crate: CrateItem,
    public val colors: WhiteLabelColors,
    public val offset: Animatable<Float, AnimationVector1D>,
    public val onSelect: (String) -> Unit,
    public val key: String,
    public val inputState: MutableState<Boolean>,
    public val onInput: (String) -> Unit,
    public val durationMs: Long,
    public val count: Int,
    public val isCurrentSet: Boolean,
    public val expandedState: MutableState<String?>,
    public val primaryAction: SetPrimaryAction,
    public val isPlaying: Boolean,
    public val onDismiss: () -> Unit,
    public val position: Long,
    public val tracklistState: MutableState<SetTrackRowModel?>,
    public val onTrack: (Long) -> Unit,
    public val isLoading: Boolean,
    public val liveset: LivesetItem?,
    public val onAction: (LivesetItem, Long?) -> Unit,
    public val resolvedLiveset: LivesetItem,
    public val viewModel: LivesetViewModel,
    public val albumId: String,
    public val showDialog: Boolean,
    public val playingLiveset: LivesetItem?,
    public val showAddTracklistDialog: MutableState<Boolean>,
    public val currentLiveset: LivesetItem?,
    public val context: Context,
    public val hasTracklist: Boolean,
    public val trackMap: Map<String, DownloadStatus>,
    public val selectedTrack: MutableState<SetTrackRowModel?>,
    public val tracklist: List<WaveformTrackSpan>,
    public val history: List<WaveformCueMarker>,
    public val progress: Float?,
    public val scrollState: MutableState<SetDetailTab>,
    public val manualInput: MutableState<Set<Int>>,
    public val showManual: MutableState<Boolean>,
    public val busy: MutableState<Boolean>,
    public val pending: MutableState<LivesetItem?>,
    public val scope: CoroutineScope,
    public val listState: State<Set<String>>,
    public val gridState: State<List<TrackMomentSnapshot>>,
    public val onScroll: (String) -> Unit,
) : (LazyListScope) -> Unit {
    // The single argument is the LazyListScope the list content is built in. The argument order must
    // match that function's parameters exactly. Many neighbouring values share a type, such as
    // several Longs, Booleans and LivesetItems, so a swap would still compile.
    override fun invoke(p1: LazyListScope) =
        setDetailScreenLambda11(enabled, items, others, extras, rows, onClick, crate, colors, offset, onSelect, key, inputState, onInput, durationMs, count, isCurrentSet, expandedState, primaryAction, isPlaying, onDismiss, position, tracklistState, onTrack, isLoading, liveset, onAction, resolvedLiveset, viewModel, albumId, showDialog, playingLiveset, showAddTracklistDialog, currentLiveset, context, hasTracklist, trackMap, selectedTrack, tracklist, history, progress, scrollState, manualInput, showManual, busy, pending, scope, listState, gridState, onScroll, p1)
}
