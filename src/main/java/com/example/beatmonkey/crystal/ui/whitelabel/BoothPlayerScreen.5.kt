/*
 * Draws a booth player's tracklist as a bottom sheet and layers two dialogs over it: an action
 * menu for one track and a form for entering a tracklist by hand. Rows are first narrowed by the
 * chosen filter. The playing track's index is then found within that filtered list, and that
 * position drives a flag for whether its row has scrolled out of view. Dialog visibility and the
 * typed text live in local state keyed by setId, so switching sets resets them. Each menu action
 * closes the menu before handing off to a callback or to the shared seek, identify, search and
 * share helpers.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.ui.components.searchTrackOnSpotify
import com.example.beatmonkey.crystal.ui.components.shareTrack
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.toTracklistTrack

/**
 * Tracklist bottom sheet of the booth player, with the per-track action menu
 * and the dialog for submitting a tracklist by hand.
 */
@Composable
private fun BoothTracklistSheetOverlay(
    state: BoothTracklistState,
    onStateChange: (BoothTracklistState) -> Unit,
    setId: String,
    setTitle: String,
    djName: String,
    positionMs: Long,
    progress: Float,
    trackSpans: List<WaveformTrackSpan>,
    cueMarkers: List<WaveformCueMarker>,
    rows: List<SetTrackRowModel>,
    isPlaying: Boolean,
    currentTrackIndex: Int,
    filter: BoothTracklistFilter,
    onFilterChange: (BoothTracklistFilter) -> Unit,
    savedKeys: Set<String>,
    onToggleSaved: (String) -> Unit,
    moments: List<TrackMomentSnapshot>,
    momentKeys: Set<String>,
    onRowSelected: (SetTrackRowModel) -> Unit,
    onSeekToMs: (Long) -> Unit,
    onIdentifyRow: (SetTrackRowModel) -> Unit,
    onSubmitManualTracklist: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val c = LocalWhiteLabelColors.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The row whose action menu is open; null means no menu is shown. Because it is keyed by
    // setId, a menu opened under one set does not survive a change to another.
    var activeTrackMenuRow by remember(setId) { mutableStateOf<SetTrackRowModel?>(null) }
    var showAddTracklistDialog by remember(setId) { mutableStateOf(false) }
    // Draft text for the manual tracklist. Every close path of its dialog clears it, so reopening
    // always starts empty.
    var manualTracklistInput by remember(setId) { mutableStateOf("") }
    // Recomputed only when rows or filter change. IDS keeps rows flagged isId, CUES keeps rows
    // with at least one cue badge, and ALL returns the same list untouched.
    val filteredRows = remember(rows, filter) {
        when (filter) {
            BoothTracklistFilter.ALL -> rows
            BoothTracklistFilter.IDS -> rows.filter { it.isId }
            BoothTracklistFilter.CUES -> rows.filter { it.cueBadges.isNotEmpty() }
        }
    }
    // Position within filteredRows, not within rows, found by matching each row's own index field
    // against currentTrackIndex. It is -1 when the playing track is filtered out, for example
    // under IDS while a non-ID track plays.
    val currentIndex = remember(filteredRows, currentTrackIndex) {
        filteredRows.indexOfFirst { it.index == currentTrackIndex }
    }
    // True when the current track's row is scrolled out of the visible items.
    val showScrollToCurrent by remember(listState, currentIndex) {
        derivedStateOf {
            // A -1 position means there is no row to scroll back to, so the flag stays false.
            if (currentIndex < 0) return@derivedStateOf false
            // Reading layoutInfo inside derivedStateOf makes the flag follow scrolling without
            // recomposing on every frame. An empty visible list, as before the first layout,
            // yields false. Example: visible indices 3 to 8 with currentIndex 12 gives true, while
            // currentIndex 5 gives false.
            val visible = listState.layoutInfo.visibleItemsInfo.map { it.index }
            visible.isNotEmpty() && currentIndex !in visible
        }
    }
    // The FULL state takes 90% of the available height, and any other state takes 56%.
    val height = if (state == BoothTracklistState.FULL) 0.90f else 0.56f
    val shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)

    Surface(
        color = c.sheetBg,
        shape = shape,
        shadowElevation = 16.dp,
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight(height),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
        }
    }

    // The menu dialog exists only while a row is set, and dismissing it clears the row.
    activeTrackMenuRow?.let { row ->
        AlertDialog(
            onDismissRequest = { activeTrackMenuRow = null },
            title = { Text(row.title) },
            text = {
                Column(
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Seeking is offered only for rows with a valid timestamp. Seconds are
                    // converted to milliseconds, so 95 s becomes 95000 ms. The menu is cleared
                    // before the callback runs.
                    if (row.hasValidTimestamp) {
                        TextButton(
                            onClick = {
                                activeTrackMenuRow = null
                                onSeekToMs(row.timestampSec * 1000L)
                            },
                        ) {
                            Text("")
                        }
                    }
                    // ID rows get the identify action. All other rows get a Spotify search built
                    // from the raw track converted with the set's djName.
                    if (row.isId) {
                        TextButton(
                            onClick = {
                                activeTrackMenuRow = null
                                onIdentifyRow(row)
                            },
                        ) {
                            Text("")
                        }
                    } else {
                        TextButton(
                            onClick = {
                                activeTrackMenuRow = null
                                searchTrackOnSpotify(context, row.rawTrack.toTracklistTrack(djName = djName))
                            },
                        ) {
                            Text("")
                        }
                    }
                    // Sharing is offered for every row. It converts the track the same way as the
                    // search and passes the set title, the set id and this composition's coroutine
                    // scope to the helper.
                    TextButton(
                        onClick = {
                            activeTrackMenuRow = null
                            shareTrack(
                                context = context,
                                track = row.rawTrack.toTracklistTrack(djName = djName),
                                setTitle = setTitle,
                                setId = setId,
                                scope = scope,
                            )
                        },
                    ) {
                        Text("")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { activeTrackMenuRow = null }) {
                    Text(stringResource(R.string.wl_set_add_tl_title))
                }
            },
        )
    }

    // Both Cancel and outside dismissal close the dialog and clear the draft, matching the confirm
    // path.
    if (showAddTracklistDialog) {
        AlertDialog(
            onDismissRequest = {
                showAddTracklistDialog = false
                manualTracklistInput = ""
            },
            title = {
                Text(
                    stringResource(R.string.wl_set_add_tl_title),
                    style = WLType.sectionHeader.copy(fontSize = 18.sp),
                    color = c.ink,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        stringResource(R.string.wl_set_add_tl_body),
                        style = WLType.body,
                        color = c.ink2,
                    )
                    // Shows the set title under the explanatory text so the user sees which set
                    // the tracklist will be attached to.
                    Text(setTitle, style = WLType.timecode, color = c.ink)
                    // A single-line field, so the whole tracklist is entered as one line of text.
                    OutlinedTextField(
                        value = manualTracklistInput,
                        onValueChange = { manualTracklistInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = c.ink,
                            unfocusedTextColor = c.ink,
                            focusedBorderColor = c.ink,
                            unfocusedBorderColor = c.chipBorder.copy(alpha = 0.5f),
                        ),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val text = manualTracklistInput.trim()
                        if (text.isNotBlank()) {
                            // The input is trimmed first. A blank submission skips both the
                            // callback and the toast, yet the dialog still closes and clears, as
                            // it does after a real submit.
                            onSubmitManualTracklist(text)
                            // The confirmation toast is shown right after the callback is invoked
                            // and does not wait for any outcome of the submission.
                            Toast.makeText(
                                context,
                                context.getString(R.string.wl_set_add_tl_submitted),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        showAddTracklistDialog = false
                        manualTracklistInput = ""
                    },
                ) {
                    Text("")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showAddTracklistDialog = false
                        manualTracklistInput = ""
                    },
                ) {
                    Text("", color = c.ink2)
                }
            },
            containerColor = c.sheetBg,
            titleContentColor = c.ink,
            textContentColor = c.ink2,
        )
    }
}
