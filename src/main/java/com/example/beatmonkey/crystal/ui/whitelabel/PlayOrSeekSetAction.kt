/*
 * Turns a set's track row into a click callback that starts playback, or seeks, at that row's
 * timestamp. The class holds the caller's playback state and callbacks and forwards them unchanged
 * to playOrSeekThisSet. Its only decision is whether the row has a usable timestamp.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel

/**
 * Воспроизведение/перемотка к таймштемпу строки через `playOrSeekThisSet`.
 * Без таймштемпа — тост `wl_set_trk_no_timestamp`.
 */
internal class PlayOrSeekSetAction(
    private val row: SetTrackRowModel,
    private val context: Context,
    private val isCurrentSet: Boolean,
    private val onSeekCurrentToMs: ((Long) -> Unit)?,
    private val isPlaying: Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val resolvedOfflineTrack: LivesetItem?,
    private val onPlayLiveset: (LivesetItem, Long) -> Unit,
    private val resolvedLiveset: LivesetItem,
    private val viewModel: LivesetViewModel,
    private val albumId: String?,
    private val markedAsPlayedLocallyState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Rows without a valid timestamp never reach the playback path, so their timestampSec is
        // ignored.
        if (row.hasValidTimestamp) {
            // The final argument converts seconds to milliseconds in Long arithmetic to avoid Int
            // overflow. For example, 754 s becomes 754000 ms.
            playOrSeekThisSet(
                isCurrentSet,
                onSeekCurrentToMs,
                isPlaying,
                onTogglePlayPause,
                resolvedOfflineTrack,
                onPlayLiveset,
                resolvedLiveset,
                viewModel,
                albumId,
                markedAsPlayedLocallyState,
                row.timestampSec * 1000L
            )
        } else {
            Toast.makeText(context, context.getString(R.string.wl_set_trk_no_timestamp), Toast.LENGTH_SHORT).show()
        }
    }
}
