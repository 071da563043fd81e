/*
 * Draws the booth tracklist sheet. At the top is a draggable header with a handle, an overview
 * waveform, ALL/IDS filter chips and size and close buttons. Below it is either a loading or empty
 * placeholder or a lazy list of track rows, with a floating button over everything that scrolls
 * back to the current track. Data arrives through constructor values, and changes leave through
 * callbacks such as onStateChange, onFilterChange and onSeekToMs. Two MutableState holders are
 * written directly instead: the add-tracklist flag and the active track menu row, which the rows
 * share. The coroutine scope and LazyListState are shared by the rows and the floating button.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds every input as a plain val, so only values read through State or MutableState inside
 * invoke trigger recomposition when they change; everything else is fixed for the life of this
 * instance.
 */
internal class BoothTracklistSheetOverlayContent(
    private val currentFilteredIndex: Int,
    private val colors: WhiteLabelColors,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val sheetState: BoothTracklistState,
    private val onStateChange: (BoothTracklistState) -> Unit,
    private val filteredRows: List<SetTrackRowModel>,
    private val setId: String,
    private val setTitle: String,
    private val djName: String,
    private val favoriteMomentKeys: Set<String>,
    private val favoriteMoments: List<TrackMomentSnapshot>,
    private val followedIdKeys: Set<String>,
    private val context: Context,
    private val onSeekToMs: (Long) -> Unit,
    private val onIdentifyRow: (SetTrackRowModel) -> Unit,
    private val onToggleFollowId: (String) -> Unit,
    private val activeTrackMenuRow: MutableState<SetTrackRowModel?>,
    private val onToggleFavoriteMoment: (SetTrackRowModel) -> Unit,
    private val durationSec: Long,
    private val trackSpans: List<WaveformTrackSpan>,
    private val cueMarkers: List<WaveformCueMarker>,
    private val currentPosSec: Float,
    private val filter: BoothTracklistFilter,
    private val onFilterChange: (BoothTracklistFilter) -> Unit,
    private val isTracklistLoading: Boolean,
    private val trackRows: List<SetTrackRowModel>,
    private val showAddTracklistDialog: MutableState<Boolean>,
    private val showSyncButton: State<Boolean>,
) {
    /**
     * Declaring invoke as an operator lets a caller call a constructed instance like a function,
     * and the body runs as ordinary composable content.
     */
    @Composable
    operator fun invoke() {
        // The outer Box lets the sync button float over the bottom centre of the column instead of
        // taking a slot in its layout.
        Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header area; dragging it changes the sheet state.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(sheetState) {
                        // Because pointerInput is keyed on sheetState, the gesture coroutine
                        // restarts whenever the state changes, so dragSheet always works from the
                        // current state. Without the key, it would keep using the value captured
                        // the first time.
                        dragSheet(sheetState, onStateChange)
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // This 38 by 4 dp pill is only a visual handle; drags are detected on the whole
                // header column, not just on the pill.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .width(38.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(colors.ink3.copy(alpha = 0.45f)),
                )
                Spacer(Modifier.height(10.dp))
                // Receives the same seek callback that the track rows get, and its height is fixed
                // at 42 dp so the header stays compact.
                OverviewWaveform(
                    setId = setId,
                    durationSec = durationSec,
                    trackSpans = trackSpans,
                    cueMarkers = cueMarkers,
                    playedSec = currentPosSec,
                    onSeekToMs = onSeekToMs,
                    waveformHeight = 42.dp,
                )
                // This spacer and the one above match the 10 dp vertical header padding, so all
                // the header rows are spaced evenly.
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each pair maps a filter to its label. The chip that equals the current
                        // filter is filled with ink, the others are transparent, and all of them
                        // keep the same chipBorder outline.
                        listOf(
                            BoothTracklistFilter.ALL to R.string.wl_booth_filter_all,
                            BoothTracklistFilter.IDS to R.string.wl_booth_filter_ids,
                        ).forEach { (f, labelRes) ->
                            val selected = filter == f
                            // A click only reports the chosen filter through onFilterChange; the
                            // highlight moves when the caller passes the new filter back in.
                            Surface(
                                modifier = Modifier.clickable { onFilterChange(f) },
                                shape = RoundedCornerShape(17.dp),
                                color = if (selected) colors.ink else Color.Transparent,
                                border = BorderStroke(1.5.dp, colors.chipBorder),
                            ) {
                                FilterChipContent(labelRes, selected, colors)
                            }
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // FULL switches to HALF, and every other state switches to FULL. For
                        // example, HALF becomes FULL and FULL becomes HALF.
                        IconButton(
                            onClick = {
                                onStateChange(
                                    if (sheetState == BoothTracklistState.FULL) {
                                        BoothTracklistState.HALF
                                    } else {
                                        BoothTracklistState.FULL
                                    },
                                )
                            },
                        ) {
                            // The icon is drawn from sheetState, so it matches the action the next
                            // tap will take.
                            SheetToggleIcon(sheetState, colors)
                        }
                        // Only reports CLOSED; whether the sheet actually hides is up to the
                        // caller handling onStateChange.
                        IconButton(onClick = { onStateChange(BoothTracklistState.CLOSED) }) {
                            CloseIcon(colors)
                        }
                    }
                }
            }
            // When no filtered rows exist, the unfiltered trackRows decide which placeholder
            // appears. A load still running with nothing fetched shows a spinner. A finished load
            // with zero tracks shows a title, a body and an add button. Tracks that exist but are
            // all removed by the IDS filter show only a dimmed title.
            if (filteredRows.isEmpty()) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Branch order matters: the loading check must come first, or a set still
                    // loading with no rows would show the add-tracklist prompt.
                    when {
                        // If a load is running but some rows already exist, this case and the next
                        // are skipped and the dimmed title in the else branch appears.
                        isTracklistLoading && trackRows.isEmpty() -> {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = colors.pink,
                                    strokeWidth = 2.dp,
                                )
                                Text(
                                    text = stringResource(R.string.wl_set_tl_loading),
                                    color = colors.ink3,
                                    style = WLType.kicker,
                                )
                            }
                        }
                        // This is reached only when loading has finished and there are genuinely
                        // no tracks.
                        trackRows.isEmpty() -> {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(
                                    text = stringResource(R.string.wl_set_tl_empty_title),
                                    color = colors.ink,
                                    style = WLType.sectionHeader.copy(fontSize = 19.sp),
                                    textAlign = TextAlign.Center,
                                )
                                Text(
                                    text = stringResource(R.string.wl_set_tl_empty_body),
                                    color = colors.ink2,
                                    style = WLType.body,
                                    textAlign = TextAlign.Center,
                                )
                                Spacer(Modifier.height(6.dp))
                                // Sets the shared dialog flag directly; the dialog appears
                                // wherever that MutableState is observed.
                                Button(
                                    onClick = { showAddTracklistDialog.value = true },
                                    modifier = Modifier.height(46.dp),
                                    shape = RoundedCornerShape(24.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = colors.ink,
                                        contentColor = colors.onInk,
                                    ),
                                ) {
                                    AddTracklistLabel()
                                }
                            }
                        }
                        else -> {
                            // The same title as the empty state, but in a smaller, dimmer style,
                            // because tracks exist and are only hidden by the filter.
                            Text(
                                text = stringResource(R.string.wl_set_tl_empty_title),
                                color = colors.ink3,
                                style = WLType.sectionHeader.copy(fontSize = 18.sp),
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            } else {
                // weight(1f) makes the list fill the height left below the header, and the 28 dp
                // bottom padding adds space after the last row.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 28.dp),
                ) {
                    // Each key joins the row's index and track number, so row 3 with track 4 gets
                    // "3_4". Keys stay tied to the row rather than its filtered position, so rows
                    // keep their state when the filter changes. Keys must be unique within
                    // filteredRows, because LazyColumn rejects duplicate keys. Each row receives
                    // the whole filtered list plus its position, so it can look at neighbouring
                    // rows.
                    items(
                        count = filteredRows.size,
                        key = { index ->
                            val row = filteredRows[index]
                            "${row.index}_${row.trackNumber}"
                        },
                        contentType = ItemContentTypeAt(NoKeyFunction, filteredRows),
                    ) { index ->
                        BoothTracklistRow(
                            index = index,
                            filteredRows = filteredRows,
                            setId = setId,
                            setTitle = setTitle,
                            djName = djName,
                            favoriteMomentKeys = favoriteMomentKeys,
                            favoriteMoments = favoriteMoments,
                            followedIdKeys = followedIdKeys,
                            colors = colors,
                            context = context,
                            onSeekToMs = onSeekToMs,
                            onIdentifyRow = onIdentifyRow,
                            onToggleFollowId = onToggleFollowId,
                            activeTrackMenuRow = activeTrackMenuRow,
                            onToggleFavoriteMoment = onToggleFavoriteMoment,
                            scope = scope,
                        )
                    }
                }
            }
        }
        // Floating button that scrolls the list back to the current track.
        if (showSyncButton.value && currentFilteredIndex >= 0) {
            // The button appears only when the caller's sync flag is set and the current track is
            // in the filtered list. A negative currentFilteredIndex, meaning the track is not in
            // the filtered list, hides it. navigationBarsPadding is applied before the 14 dp
            // padding, so the button sits above the system navigation bar.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 14.dp)
                    .clickable {
                        // Scrolling is a suspend operation while the click handler is not, so the
                        // scroll runs in the shared scope. It uses the index captured in this
                        // composition.
                        scope.launch {
                            scrollToFilteredRow(listState, currentFilteredIndex)
                        }
                    },
                shape = RoundedCornerShape(20.dp),
                color = colors.ink,
                shadowElevation = 6.dp,
            ) {
                // The button's label and icon are drawn separately, and the Surface here provides
                // only its shape, colour and shadow.
                SyncButtonContent(colors)
            }
        }
    }
}
}
