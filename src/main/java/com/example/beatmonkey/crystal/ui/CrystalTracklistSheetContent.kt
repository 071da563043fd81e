/*
 * Holds the track list, position, two Long values, album details, liveset, view model, callbacks
 * and three flag words. When composed, it forwards all of them to CrystalTracklistSheetBody, the tracklist
 * sheet's content.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.components.shareTrack
import com.example.beatmonkey.crystal.ui.theme.glassWhitePrimary
import com.example.beatmonkey.crystal.ui.theme.glassWhiteSecondary

class CrystalTracklistSheetContent(
  private val tracks: List<TracklistTrack>,
  private val activeIndex: Int,
  private val positionSec: Long,
  private val durationSec: Long,
  private val albumId: String,
  private val albumTitle: String,
  private val albumArtist: String,
  private val liveset: LivesetItem,
  private val viewModel: LivesetViewModel,
  private val onTrackClick: Function1<TracklistTrack, Unit>,
  private val onTrackLongClick: Function2<*, *, *>,
  private val onConfirm: Function1<Int, Unit>,
  private val flags: Int,
  private val flags2: Int,
  private val flags3: Int,
) {
  /**
   * Argument order must line up with CrystalTracklistSheetBody's parameters. The star-projected long-press
   * function is passed on unchanged.
   */
  @Composable
  operator fun invoke(): Unit = CrystalTracklistSheetBody(tracks,
      activeIndex, positionSec, durationSec, albumId, albumTitle, albumArtist, liveset, viewModel, onTrackClick,
      onTrackLongClick, onConfirm, flags, flags2, flags3)
}

// The sheet's content: the timeline (positionSec of durationSec seconds), then the rows (activeIndex active); a tap
// is onTrackClick, a long press onTrackLongClick(track, row); albumArtist, onConfirm and the flags go unused.
@Suppress("UNCHECKED_CAST")
@Composable
internal fun CrystalTracklistSheetBody(
  tracks: List<TracklistTrack>, activeIndex: Int, positionSec: Long, durationSec: Long, albumId: String, albumTitle: String,
  albumArtist: String, liveset: LivesetItem, viewModel: LivesetViewModel, onTrackClick: (TracklistTrack) -> Unit,
  onTrackLongClick: Function2<*, *, *>, onConfirm: (Int) -> Unit, flags: Int = 0, flags2: Int = 0, flags3: Int = 0,
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val isLoading by viewModel.isTracklistLoading.collectAsState()
  Text("Tracklist", color = glassWhitePrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
  CrystalTracklistTimeline(
    tracks, activeIndex, positionSec, durationSec, Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(6.dp), 0, 0,
  )()
  when {
    tracks.isNotEmpty() -> LazyColumn(modifier = Modifier.fillMaxWidth().height(480.dp)) {
      items(tracks.size) { row ->
        TracklistVariantWaveItem(
          items = tracks,
          activeTrackIndex = activeIndex,
          currentPlaybackSec = positionSec,
          totalDurationSec = durationSec,
          tracklist = tracks,
          onTrackClick = onTrackClick,
          onTrackLongClick = onTrackLongClick as (TracklistTrack, Int) -> Unit,
          handleShare = { track -> shareTrack(context, track, albumTitle, albumId, liveset.youtubeUrl, scope) },
        )(this, row)
      }
    }
    isLoading -> Text("Tracklist laden...", color = glassWhiteSecondary, modifier = Modifier.padding(16.dp))
    else -> Text("Geen tracklist gevonden", color = glassWhiteSecondary, modifier = Modifier.padding(16.dp))
  }
}
