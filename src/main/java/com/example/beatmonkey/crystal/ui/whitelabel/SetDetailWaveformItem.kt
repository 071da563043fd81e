/*
 * Renders the set's overview waveform as one lazy-list item. It passes the timeline duration,
 * track spans, cue markers and played position straight through. It routes every seek the waveform
 * reports to playOrSeekThisSet, together with the playback state and callbacks held by this
 * instance. All data enters through the constructor. The only thing built here is the seek
 * callback.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.theme.WL

internal class SetDetailWaveformItem(
    private val albumId: String,
    private val effectiveTimelineDurationSec: Long,
    private val trackSpans: List<WaveformTrackSpan>,
    private val cueMarkers: List<WaveformCueMarker>,
    private val playedSecForWaveform: Float?,
    private val markedAsPlayedLocally: MutableState<Boolean>,
    private val isCurrentSet: Boolean,
    private val onSeekCurrentToMs: (Long) -> Unit,
    private val isPlaying: Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val resolvedOfflineTrack: LivesetItem?,
    private val onPlayLiveset: (LivesetItem, seekTo: Long?) -> Unit,
    private val resolvedLiveset: LivesetItem?,
    private val viewModel: LivesetViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The lambda is remembered, keyed on every value it captures, so the waveform gets the
        // same callback instance until one of those values changes. Dropping a key would leave the
        // lambda holding a stale value. For example, it could keep seeing isPlaying = false after
        // playback starts. Values the lambda does not use, such as the spans or duration, are not
        // keys.
        val onSeek =
            remember(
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
            ) {
                { ms: Long ->
                    playOrSeekThisSet(
                        isCurrentSet = isCurrentSet,
                        onSeekCurrentToMs = onSeekCurrentToMs,
                        isPlaying = isPlaying,
                        onTogglePlayPause = onTogglePlayPause,
                        resolvedOfflineTrack = resolvedOfflineTrack,
                        onPlayLiveset = onPlayLiveset,
                        resolvedLiveset = resolvedLiveset,
                        viewModel = viewModel,
                        albumId = albumId,
                        markedAsPlayedLocally = markedAsPlayedLocally,
                        startPositionMs = ms,
                    )
                }
            }
        // playedSec may be null and is passed through as is. The item is padded horizontally by
        // the screen padding and vertically by 6dp.
        OverviewWaveform(
            setId = albumId,
            durationSec = effectiveTimelineDurationSec,
            trackSpans = trackSpans,
            cueMarkers = cueMarkers,
            playedSec = playedSecForWaveform,
            onSeekToMs = onSeek,
            modifier = Modifier.padding(horizontal = WL.screenPadding, vertical = 6.dp),
        )
    }
}
