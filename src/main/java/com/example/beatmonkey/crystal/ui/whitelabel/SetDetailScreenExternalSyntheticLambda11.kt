/*
 * Packages the state of the set detail screen into a one-argument function object that is meant to
 * be called with a LazyListScope. Every constructor value is fixed when the object is created.
 * Plain values such as isPlaying, position or query are snapshots, while the MutableState fields
 * and the callbacks stay live, so writes through them reach whoever holds the same state. On each
 * call the stored values and the incoming scope are passed, in declaration order, to
 * setDetailScreenLambda11, which does the actual work. Nothing here reads or changes the values
 * itself, so fresh snapshots need a new instance.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import kotlinx.coroutines.CoroutineScope

// Builds the set detail list content inside a LazyListScope from the captured screen state
public class SetDetailScreenExternalSyntheticLambda11(
    public val enabled: Boolean,
    public val items: List<*>,
    public val others: List<CrateItem>,
    public val extras: List<SetPrimaryAction>,
    public val title: String,
    public val rows: List<SetTrackRowModel>,
    public val onClick: () -> Unit,
    public val crate: CrateItem,
    public val colors: WhiteLabelColors,
    public val selectedCrate: CrateItem?,
    public val subtitle: String,
    public val offset: Animatable<Float, AnimationVector1D>,
    public val onSelect: Function1<*, *>,
    public val key: String?,
    public val label: String,
    public val inputState: MutableState<String>,
    public val onInput: (String) -> Unit,
    public val query: String,
    public val durationMs: Long,
    public val count: Int,
    public val isCurrentSet: Boolean,
    public val expandedState: MutableState<String?>,
    public val primaryAction: SetPrimaryAction,
    public val isPlaying: Boolean,
    public val onDismiss: () -> Unit,
    public val position: Long,
    public val tracklistState: MutableState<TracklistResponse?>,
    public val onTrack: (String) -> Unit,
    public val isLoading: Boolean,
    public val liveset: LivesetItem,
    public val onAction: (SetPrimaryAction, LivesetItem) -> Unit,
    public val resolvedLiveset: LivesetItem,
    public val viewModel: LivesetViewModel,
    public val albumId: String,
    public val showDialog: Boolean,
    public val playingLiveset: LivesetItem,
    public val showAddTracklistDialog: MutableState<Boolean>,
    public val currentLiveset: LivesetItem,
    public val context: Context,
    public val hasTracklist: Boolean,
    public val trackMap: Map<*, *>,
    public val selectedTrack: MutableState<*>,
    public val seekPosition: Long,
    public val tracklist: List<*>?,
    public val history: List<*>,
    public val progress: Float?,
    public val scrollState: MutableState<String?>,
    public val manualInput: MutableState<String>,
    public val manualText: String,
    public val showManual: MutableState<Boolean>,
    public val busy: MutableState<Boolean>,
    public val pending: MutableState<String?>,
    public val scope: CoroutineScope,
    public val listState: State<*>,
    public val gridState: State<*>,
    public val onScroll: (String) -> Unit,
) : (Any) -> Any {
    // The single argument is cast to LazyListScope before forwarding, so any other argument throws
    // a ClassCastException instead of reaching setDetailScreenLambda11. The argument order must
    // match that function's parameters exactly. Many neighbouring values share a type, such as
    // several Longs, Booleans and LivesetItems, so a swap would still compile. The result is
    // whatever that function returns.
    override fun invoke(p1: Any): Any =
        setDetailScreenLambda11(enabled, items, others, extras, title, rows, onClick, crate, colors, selectedCrate, subtitle, offset, onSelect, key, label, inputState, onInput, query, durationMs, count, isCurrentSet, expandedState, primaryAction, isPlaying, onDismiss, position, tracklistState, onTrack, isLoading, liveset, onAction, resolvedLiveset, viewModel, albumId, showDialog, playingLiveset, showAddTracklistDialog, currentLiveset, context, hasTracklist, trackMap, selectedTrack, seekPosition, tracklist, history, progress, scrollState, manualInput, manualText, showManual, busy, pending, scope, listState, gridState, onScroll, p1 as LazyListScope)
}
