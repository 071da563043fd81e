/*
 * Connects a screen's state and callbacks to BoothTracklistSheetOverlay, which is anchored at the
 * bottom of the caller's box. The constructor captures plain values along with State and
 * MutableState holders. Content reads each holder's current value while composing. It also hands
 * the overlay lambdas that write back into those holders, so the caller keeps ownership of the
 * sheet state, filter, followed keys and the row to identify. Favourite toggles go through the
 * view model, and jumps go through recordJumpAndSeek.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.ui.LivesetViewModel

class BoothTracklistSheetContent(
    private val sheetState: MutableState<BoothTracklistState>,
    private val currentSet: LivesetItem,
    private val effectiveDurationSec: Long,
    private val currentPosSec: Double,
    private val trackSpans: List<WaveformTrackSpan>,
    private val cueMarkers: List<WaveformCueMarker>,
    private val trackRows: List<SetTrackRowModel>,
    private val currentTrackIdx: Int,
    private val sheetFilter: MutableState<BoothTracklistFilter>,
    private val followedIdKeys: MutableState<Set<String>>,
    private val viewModel: LivesetViewModel,
    private val context: Context,
    private val recordJumpAndSeek: (Long, Long) -> Unit,
    private val currentPositionMs: Long,
    private val identifyRow: MutableState<SetTrackRowModel?>,
    private val thisBox: BoxScope,
    private val isTracklistLoading: State<Boolean>,
    private val favoriteMoments: State<List<TrackMomentSnapshot>>,
    private val favoriteMomentKeys: State<Set<String>>,
) {
    @Composable
    fun Content() {
        // These are local aliases of the constructor properties, and the lambdas below capture
        // them; _currentSet2 is just a second alias of currentSet.
        val _sheetState = sheetState
        val _currentSet = currentSet
        val _effectiveDurationSec = effectiveDurationSec
        val _currentPosSec = currentPosSec
        val _trackSpans = trackSpans
        val _cueMarkers = cueMarkers
        val _trackRows = trackRows
        val _isTracklistLoading = isTracklistLoading
        val _currentTrackIdx = currentTrackIdx
        val _sheetFilter = sheetFilter
        val _followedIdKeys = followedIdKeys
        val _favoriteMoments = favoriteMoments
        val _favoriteMomentKeys = favoriteMomentKeys
        // Builds a moment snapshot from the set id, the row, the set title and the DJ name; a
        // false result from toggleTrackMomentFavorite means the toggle failed and leads to the
        // toast below.
        val _onToggleTrackFavorite = { row: SetTrackRowModel ->
            val snap = buildSetTrackMomentSnapshot(_currentSet.id, row, _currentSet.title, _currentSet.djName)
            if (!viewModel.toggleTrackMomentFavorite(snap)) {
                // Shows the view model's current sync error if it has one, and otherwise falls
                // back to the fixed string resource.
                val msg = viewModel.favoriteMomentsSyncError.value
                    ?: context.getString(R.string.wl_set_tl_fav_track_add_cd)
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
        val _recordJumpAndSeek = recordJumpAndSeek
        // This plain value is read at construction, so every jump sends the target second together
        // with the position from when this object was built, not a live position.
        val _currentPositionMs = currentPositionMs
        val _identifyRow = identifyRow
        val _viewModel = viewModel
        val _currentSet2 = currentSet
        val _thisBox = thisBox
        // Reading .value on the holders here subscribes this composition to them, so changes
        // recompose the overlay. onToggleFollow removes a key if present and adds it if absent:
        // toggling b on {a,b} gives {a}, and toggling c gives {a,b,c}.
        BoothTracklistSheetOverlay(
            state = _sheetState.value,
            onStateChange = { next -> _sheetState.value = next },
            setId = _currentSet.id,
            setTitle = _currentSet.title,
            artist = _currentSet.djName,
            durationSec = _effectiveDurationSec,
            currentSec = _currentPosSec.toFloat(),
            trackSpans = _trackSpans,
            cueMarkers = _cueMarkers,
            trackRows = _trackRows,
            isLoading = _isTracklistLoading.value,
            currentTrackIdx = _currentTrackIdx,
            filter = _sheetFilter.value,
            onFilterChange = { f -> _sheetFilter.value = f },
            followedIdKeys = _followedIdKeys.value,
            onToggleFollow = { key ->
                _followedIdKeys.value = if (key in _followedIdKeys.value)
                    _followedIdKeys.value - key else _followedIdKeys.value + key
            },
            favoriteMoments = _favoriteMoments.value,
            favoriteMomentKeys = _favoriteMomentKeys.value,
            onToggleTrackFavorite = _onToggleTrackFavorite,
            onJumpToSec = { sec -> _recordJumpAndSeek(sec * 1000L, _currentPositionMs) },
            onIdentifyRow = { _identifyRow.value = it },
            onRequestSubmitTracklistUrl = { url ->
                _viewModel.submitManualTracklistUrl(_currentSet2.id, url, _currentSet2)
            },
            modifier = _thisBox.run {
                // align only exists in BoxScope, which is why this runs on thisBox; zIndex 30
                // draws the sheet above siblings that have a lower z-index.
                Modifier.align(Alignment.BottomCenter).then(Modifier.zIndex(30f))
            },
        )
    }
}
