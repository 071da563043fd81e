/*
 * The legacy Crystal full player in its plain form: cover, title, seek bar, transport (previous,
 * -15 s, play/pause, +15 s, next), favourite, hot cues (pins) with "add at current time", and the
 * tracklist sheet of the set's owned tracklist (tap a track to jump to its cue, share a track,
 * long-press to identify an ID track).
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.beatmonkey.crystal.data.BeatmonkeyApiClient
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.resolveOwnedTracklist
import com.example.beatmonkey.crystal.ui.theme.crystalCyan
import com.example.beatmonkey.crystal.ui.theme.crystalPink
import com.example.beatmonkey.crystal.ui.theme.glassWhitePrimary
import com.example.beatmonkey.crystal.ui.theme.glassWhiteSecondary
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor
import kotlinx.coroutines.launch

@Composable
fun CrystalPlayerScreen(
    currentDjSet: LivesetItem,
    isPlaying: Boolean,
    currentPositionMs: Long,
    totalDurationMs: Long,
    onTogglePlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
    onSkip15Back: () -> Unit,
    onSkip15Forward: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onCollapse: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    pins: List<PinItem>,
    onAddPinAtCurrentTime: () -> Unit,
    viewModel: LivesetViewModel,
    showTracklist: Boolean,
    onDismissTracklist: () -> Unit,
    audioProcessor: ProjectMAudioProcessor,
    modifier: Modifier = Modifier,
) {
    // The sheet can be opened here (button or cover tap) or by the caller through showTracklist;
    // both sources are merged below.
    var tracklistOpen by remember { mutableStateOf(false) }
    val showShareOptionsDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // A dragged position is shown while the finger is down and sent once on release.
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    // The playback fraction is clamped to 0..1, and a zero or negative duration gives 0; for
    // example, 90,000 ms of 3,600,000 ms gives 0.025.
    val fraction = if (totalDurationMs > 0L) (currentPositionMs.toFloat() / totalDurationMs).coerceIn(0f, 1f) else 0f
    Column(
        modifier = modifier.fillMaxSize().background(Color(0xFF0B0B10)).statusBarsPadding().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onCollapse) { Icon(Icons.Filled.KeyboardArrowDown, "Sluiten", tint = glassWhitePrimary) }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { tracklistOpen = true }) { Text("Tracklist", color = crystalCyan) }
        }
        AsyncImage(
            model = currentDjSet.coverUrl.ifBlank { null },
            contentDescription = currentDjSet.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth(0.8f).aspectRatio(1f).clip(RoundedCornerShape(20.dp))
                .background(Color.White.copy(alpha = 0.08f)).clickable { tracklistOpen = true },
        )
        Spacer(Modifier.height(20.dp))
        Text(currentDjSet.title, color = glassWhitePrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Only non-blank parts are joined, so a set without a festival shows just the DJ name,
        // with no dangling separator.
        Text(listOf(currentDjSet.djName, currentDjSet.festivalName).filter { it.isNotBlank() }.joinToString(" · "), color = glassWhiteSecondary, maxLines = 1)
        Slider(
            value = dragFraction ?: fraction,
            onValueChange = { dragFraction = it },
            onValueChangeFinished = { dragFraction?.let(onSeek); dragFraction = null },
            colors = SliderDefaults.colors(thumbColor = crystalPink, activeTrackColor = crystalPink),
        )
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(formatPlayerTime(currentPositionMs), color = glassWhiteSecondary, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text(formatPlayerTime(totalDurationMs), color = glassWhiteSecondary, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = onPrevious) { Icon(Icons.Filled.SkipPrevious, "Vorige", tint = glassWhitePrimary) }
            IconButton(onClick = onSkip15Back) { Icon(Icons.Filled.Replay10, "15 seconden terug", tint = glassWhitePrimary) }
            IconButton(onClick = onTogglePlayPause, modifier = Modifier.size(64.dp)) {
                Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (isPlaying) "Pauze" else "Afspelen", tint = crystalPink, modifier = Modifier.size(48.dp))
            }
            IconButton(onClick = onSkip15Forward) { Icon(Icons.Filled.Forward10, "15 seconden vooruit", tint = glassWhitePrimary) }
            IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, "Volgende", tint = glassWhitePrimary) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onToggleFavorite) {
                Icon(if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "Favoriet", tint = crystalPink)
            }
            IconButton(onClick = onAddPinAtCurrentTime) { Icon(Icons.Filled.PushPin, "Hot cue op huidige tijd", tint = crystalCyan) }
            IconButton(onClick = { showShareOptionsDialog.value = true }) { Icon(Icons.Filled.Share, "Delen", tint = glassWhitePrimary) }
        }
        if (pins.isNotEmpty()) {
            Text("HOT CUES", color = crystalCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            LazyColumn(modifier = Modifier.fillMaxWidth().height(120.dp)) {
                items(pins.size) { i ->
                    val pin = pins[i]
                    Text(
                        "${formatPlayerTime((pin.timestamp_seconds * 1000).toLong())}  ${pin.label.orEmpty()}",
                        color = glassWhitePrimary,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // A pin jumps by turning its seconds into a fraction of the duration
                            // (120 s in a 3,600,000 ms set gives about 0.033); with no known
                            // duration, a tap does nothing.
                            if (totalDurationMs > 0L) onSeek((pin.timestamp_seconds * 1000 / totalDurationMs).toFloat())
                        }.padding(vertical = 6.dp),
                    )
                }
            }
        }
    }
    if (showShareOptionsDialog.value) {
        // Whole seconds are passed down, so a position of 61,900 ms becomes 61.
        val currentSecs = currentPositionMs / 1000L
        // The dialog has no confirm button of its own; the share content and its state holder
        // control closing it.
        AlertDialog(
            onDismissRequest = { showShareOptionsDialog.value = false },
            confirmButton = {},
            containerColor = Color(0xFF14141A),
            text = {
                CrystalPlayerShareContent(
                    currentDjSet, context, coroutineScope, viewModel, currentSecs, formatPlayerTime(currentPositionMs), showShareOptionsDialog,
                ).Content()
            },
        )
    }
    // The sheet shows when either flag is set, and its dismiss clears the local flag and tells the
    // caller.
    if (tracklistOpen || showTracklist) {
        CrystalTracklistSheet(
            set = currentDjSet,
            currentPositionMs = currentPositionMs,
            totalDurationMs = totalDurationMs,
            viewModel = viewModel,
            onSeek = onSeek,
            onDismiss = { tracklistOpen = false; onDismissTracklist() },
        )
    }
}

/** The set's owned tracklist; a tap jumps to the track's cue, the share action shares it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrystalTracklistSheet(
    set: LivesetItem,
    currentPositionMs: Long,
    totalDurationMs: Long,
    viewModel: LivesetViewModel,
    onSeek: (Float) -> Unit,
    onDismiss: () -> Unit,
) {
    val tracklist by viewModel.tracklist.collectAsState()
    val ownerId by viewModel.tracklistOwnerId.collectAsState()
    // The tracklist is used only when it belongs to this set, as decided by the ownership check
    // with set-id equivalence; otherwise the sheet lists no tracks.
    val owned = resolveOwnedTracklist(set.id, tracklist, ownerId, viewModel::areSetIdsEquivalent)
    val tracks = owned?.tracks.orEmpty().map { it.toTracklistTrack(set.djName) }
    val positionSec = currentPositionMs / 1000L
    // The active track is the last one, in list order, with a valid timestamp at or before the
    // current second; with timestamps 0, 300 and 600 s and a position of 450 s, it is index 1, and
    // -1 when none qualifies.
    val activeIndex = tracks.indexOfLast { it.hasValidTimestamp && it.timestamp <= positionSec }
    // A long press opens the ID resolver for that row (microphone or typed in).
    var resolving by remember { mutableStateOf<Pair<Int, TracklistTrack>?>(null) }
    val scope = rememberCoroutineScope()
    // The sheet is left out of composition while a row is being resolved, so the resolver screen
    // replaces it rather than stacking on top.
    if (resolving == null) ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF14141A)) {
        CrystalTracklistSheetContent(
            tracks, activeIndex, positionSec, totalDurationMs / 1000L, set.id, set.title, set.djName, set, viewModel,
            { track -> if (track.hasValidTimestamp && totalDurationMs > 0L) onSeek(track.timestamp * 1000f / totalDurationMs) },
            { track: TracklistTrack, i: Int -> resolving = i to track }, {}, 0, 0, 0,
        )()
        Spacer(Modifier.height(24.dp))
    }
    resolving?.let { (index, track) ->
        IdTrackResolverScreen(
            albumId = set.id,
            index = index,
            trackNumber = track.position,
            trackArtist = track.artist,
            trackTitle = track.title,
            trackTimestamp = track.displayTime,
            onDismiss = { resolving = null },
            onResolved = { artist, title ->
                // Resolved on the server first (as the notification's apply does); the tracklist follows on success.
                scope.launch {
                    // Any exception from the call is caught and counted as failure, so the local
                    // tracklist only changes when the server reports success.
                    val ok = runCatching { BeatmonkeyApiClient.discoveryApiService.resolveIdTrack(set.id, index, artist, title).success }.getOrDefault(false)
                    if (ok) viewModel.updateTracklistTrack(index, artist, title, set.id)
                }
                resolving = null
            },
        )
    }
}

/**
 * Times under an hour read m:ss and longer ones h:mm:ss; 65,000 ms gives "1:05", 3,725,000 ms
 * gives "1:02:05", and negative input shows as "0:00".
 */
private fun formatPlayerTime(ms: Long): String {
    val total = (ms / 1000L).coerceAtLeast(0L)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
