/*
 * Keeps the screen's playback state in step with a MediaController by reacting to its player
 * events. Most callbacks first drop events for items that isMediaItemUnconfirmed rejects. They
 * then record the confirmed identity, sync external items and push the playing flag into the
 * LivesetViewModel. The Compose states are shared with the screen: a pending queue that
 * transitions may clear, position and duration in milliseconds, and the listen accumulator. The
 * accumulator is created when playback of a resolved set starts, is fed play, pause and seek
 * positions, and is flushed when playback ends or the track changes.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator
import com.example.beatmonkey.crystal.data.PlaybackListenSwitchPolicy
import com.example.beatmonkey.crystal.resolveExternalMediaItemSync
import com.example.beatmonkey.crystal.shouldIgnoreMetadataOnlyTransition

/**
 * Nothing is kept between callbacks except the injected view model and Compose states. Positions
 * read from the controller are clamped to at least zero, so a negative reading never reaches the
 * accumulator or the view model.
 */
class MainScreenPlayerListener internal constructor(
    internal val mediaController: MediaController,
    internal val viewModel: LivesetViewModel,
    internal val context: Context,
    internal val pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    internal val currentPositionMs: MutableLongState,
    internal val totalDurationMs: MutableLongState,
    internal val listenAccumulator: MutableState<PlaybackListenAccumulator?>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val mediaItem = this.mediaController.currentMediaItem
        // Unconfirmed items end the callback before anything is recorded, so the identity, the
        // playing flag and the accumulator stay as they were.
        if (isMediaItemUnconfirmed(mediaItem)) return
        captureConfirmedIdentity(this.mediaController, this.viewModel)
        if (mediaItem != null) {
            syncExternalMediaItemIfNeeded(this.viewModel, this.mediaController, this.context, this.pendingSwitchQueue, this.currentPositionMs, this.totalDurationMs, mediaItem)
        }
        this.viewModel.setIsPlaying(isPlaying)
        val positionMs = this.mediaController.currentPosition.coerceAtLeast(0L)
        val mediaId = mediaItem?.mediaId
        val queue = this.viewModel.currentQueue.value
        // The set is looked up by media id in the current queue first. Only when no entry matches
        // does it fall back to the set already playing.
        val matchedSet = queue.firstOrNull { it.id == mediaId }
        val resolvedSet = matchedSet ?: this.viewModel.currentPlayingSet.value
        // A new accumulator starts only on a change to playing, with none active and a set
        // resolved. A pause with no accumulator creates nothing.
        if (this.listenAccumulator.value == null && isPlaying && resolvedSet != null) {
            val nextAccumulator = createAccumulatorForSet(resolvedSet)
            this.listenAccumulator.value = nextAccumulator
        }
        val accumulator = this.listenAccumulator.value
        if (accumulator != null) {
            // The accumulator gets every play and pause change with the clamped position,
            // including the change that just created it.
            accumulator.onIsPlayingChanged(isPlaying, positionMs)
        }
        // The view model is updated last, with the same clamped position and media id the
        // accumulator saw.
        this.viewModel.updatePlaybackPosition(this.context, positionMs, isPlaying, mediaId)
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        // Only seeks (and seek adjustments) move the listened range
        if (reason == 1 || reason == 2) {
            val accumulator = this.listenAccumulator.value
            if (accumulator != null) {
                // Both ends are clamped to zero first. A seek from 120000 to 30000 ms is passed on
                // as (120000, 30000).
                accumulator.onPositionDiscontinuity(oldPosition.positionMs.coerceAtLeast(0L), newPosition.positionMs.coerceAtLeast(0L))
            }
        }
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        // Timeline changes need a current item. Unlike the other callbacks, this one never touches
        // the accumulator or the position state.
        val mediaItem = this.mediaController.currentMediaItem ?: return
        if (isMediaItemUnconfirmed(mediaItem)) return
        captureConfirmedIdentity(this.mediaController, this.viewModel)
        syncExternalMediaItemIfNeeded(this.viewModel, this.mediaController, this.context, this.pendingSwitchQueue, this.currentPositionMs, this.totalDurationMs, mediaItem)
        this.viewModel.setIsPlaying(this.mediaController.isPlaying)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        var it = this.mediaController.currentMediaItem
        if (it != null && !isMediaItemUnconfirmed(it)) {
            captureConfirmedIdentity(this.mediaController, this.viewModel)
            syncExternalMediaItemIfNeeded(this.viewModel, this.mediaController, this.context, this.pendingSwitchQueue, this.currentPositionMs, this.totalDurationMs, it)
            this.viewModel.setIsPlaying(this.mediaController.isPlaying)
            // Player ready: the duration is known now
            if (playbackState == 3) {
                val duration = this.mediaController.duration
                val validDuration = duration.coerceAtLeast(0L)
                // Player.duration is negative while unknown, so clamping gives 0 and the stored
                // duration keeps its previous value instead of being reset.
                if (validDuration > 0) {
                    this.totalDurationMs.longValue = validDuration
                }
            }
        }
        // Playback ended: flush the listen as completed
        if (playbackState != 4 || isMediaItemUnconfirmed(it)) return
        // The end position is the full duration when that is known, so an ended item counts as
        // played to its end. With an unknown duration it falls back to the current position.
        val endPosMs = if (this.mediaController.duration > 0) this.mediaController.duration else this.mediaController.currentPosition.coerceAtLeast(0L)
        // Passing true marks this flush as a completed listen, unlike the false used when the
        // track switches.
        flushListenAccumulator(this.viewModel, this.listenAccumulator, true, endPosMs)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // A null item is let through so the identity and playing flag still update before
        // returning. Only a non-null unconfirmed item is dropped at once.
        if (mediaItem != null && isMediaItemUnconfirmed(mediaItem)) return
        captureConfirmedIdentity(this.mediaController, this.viewModel)
        this.viewModel.setIsPlaying(this.mediaController.isPlaying)
        if (mediaItem == null) return
        val selectedTrackId = mediaItem.mediaId
        // Reason 3 is Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, which this code treats
        // as a selection by the user.
        val selectedByUser = reason == 3
        val selectedTrackFolder = mediaItem.mediaMetadata.extras?.getBoolean("wl_is_per_track_metadata", false) == true
        val previousTrackId = this.viewModel.currentPlayingSet.value?.id
        // Transitions that shouldIgnoreMetadataOnlyTransition rejects end here, before any flush,
        // so they never close the running listen.
        if (shouldIgnoreMetadataOnlyTransition(selectedByUser, selectedTrackId, previousTrackId, selectedTrackFolder)) {
            return
        }
        val currentPlayingSetId = this.viewModel.currentPlayingSet.value?.id
        // The running listen is flushed as not completed only when the id really changes and the
        // switch policy reports the accumulator as stale for the new track.
        if (currentPlayingSetId != null && currentPlayingSetId != selectedTrackId) {
            val accumulator = this.listenAccumulator.value
            val staleAccumulator = PlaybackListenSwitchPolicy.isAccumulatorStaleForTransition(accumulator?.trackId, selectedTrackId)
            if (staleAccumulator) {
                flushListenAccumulator(this.viewModel, this.listenAccumulator, false, this.currentPositionMs.longValue.coerceAtLeast(0L))
            }
        }

        // A queue match yields an existing set. With none, the else branch builds a set from the
        // media item itself.
        val resolvedSet = resolveQueueMatchForConfirmed(this.viewModel, this.pendingSwitchQueue, selectedTrackId)

        if (resolvedSet != null) {
            val targetPositionMs = this.mediaController.currentPosition.coerceAtLeast(0L)
            // When isSameItemZeroHandoffPosition holds, the stored position and saved state are
            // left alone, so the position already held is not replaced.
            val skipSavedState = isSameItemZeroHandoffPosition(
                targetPositionMs,
                selectedTrackId,
                this.viewModel.currentPlayingSet.value?.id,
                this.viewModel.savedPlaybackState.value.albumId,
                this.currentPositionMs.longValue
            )
            this.viewModel.setCurrentPlayingSet(resolvedSet)
            if (!skipSavedState) {
                this.currentPositionMs.longValue = targetPositionMs
                this.viewModel.savePlaybackState(this.context, resolvedSet, targetPositionMs, this.mediaController.isPlaying)
            }
            val duration = this.mediaController.duration
            // The controller's duration wins when it is positive; otherwise the set's own length
            // is used. For example, an unknown duration with durationSeconds 3600 gives 3600000
            // ms, and a result of 0 leaves the stored duration unchanged.
            val tempDur = if (duration > 0) duration else resolvedSet.durationSeconds * 1000L
            if (tempDur > 0) {
                this.totalDurationMs.longValue = tempDur
            }
            if (this.listenAccumulator.value == null) {
                val newAcc = createAccumulatorForSet(resolvedSet)
                this.listenAccumulator.value = newAcc
                if (this.mediaController.isPlaying) {
                    // When the controller is already playing, the new accumulator is started at
                    // once from the current position rather than waiting for the next play change.
                    newAcc.onIsPlayingChanged(true, this.mediaController.currentPosition.coerceAtLeast(0L))
                }
            }
        } else if (selectedTrackId.isNotBlank()) {
            if (currentPlayingSetId != selectedTrackId) {
                // The pending queue is dropped only when the item differs from the set playing
                // now.
                this.pendingSwitchQueue.value = null
            }
            val durationMs = this.mediaController.duration.coerceAtLeast(0L)
            // durationMs is clamped, so an unknown duration reaches buildLivesetFromMediaItem as
            // 0.
            val item = buildLivesetFromMediaItem(mediaItem, durationMs)
            val targetPositionMs = this.mediaController.currentPosition.coerceAtLeast(0L)
            val skipSavedState = isSameItemZeroHandoffPosition(
                targetPositionMs,
                selectedTrackId,
                this.viewModel.currentPlayingSet.value?.id,
                this.viewModel.savedPlaybackState.value.albumId,
                this.currentPositionMs.longValue
            )
            this.viewModel.setCurrentPlayingSet(item)
            if (!skipSavedState) {
                this.currentPositionMs.longValue = targetPositionMs
                this.viewModel.savePlaybackState(this.context, item, targetPositionMs, this.mediaController.isPlaying)
            }
            val duration2 = this.mediaController.duration
            val tempDur2 = if (duration2 > 0) duration2 else item.durationSeconds * 1000L
            if (tempDur2 > 0) {
                this.totalDurationMs.longValue = tempDur2
            }
            if (this.listenAccumulator.value == null) {
                val newAcc2 = createAccumulatorForSet(item)
                this.listenAccumulator.value = newAcc2
                if (this.mediaController.isPlaying) {
                    // This uses the position read before setCurrentPlayingSet, the same value that
                    // was saved above.
                    newAcc2.onIsPlayingChanged(true, targetPositionMs)
                }
            }
        }
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        val currentItem = this.mediaController.currentMediaItem
        if (isMediaItemUnconfirmed(currentItem)) return
        captureConfirmedIdentity(this.mediaController, this.viewModel)
        val activeSet = this.viewModel.currentPlayingSet.value
        if (currentItem != null && activeSet != null) {
            val youtubeExtras = currentItem.mediaMetadata.extras
            // resolveExternalMediaItemSync weighs the active and current ids, the confirmed song
            // id and the album extras to decide whether the item needs a sync. It compares set ids
            // through the view model's equivalence check rather than by string equality.
            val sync = resolveExternalMediaItemSync(
                activeSet.id,
                currentItem.mediaId,
                extractConfirmedSongId(currentItem),
                youtubeExtras?.getString("albumId"),
                if (youtubeExtras != null) {
                    // A missing or non-positive albumSongCount becomes null; the default of -1
                    // covers the missing key.
                    youtubeExtras.getInt("albumSongCount", -1).takeIf { it > 0 }
                } else {
                    null
                },
                { left: String, right: String ->
                    this.viewModel.areSetIdsEquivalent(left, right)
                }
            )
            if (sync) {
                syncExternalMediaItemIfNeeded(this.viewModel, this.mediaController, this.context, this.pendingSwitchQueue, this.currentPositionMs, this.totalDurationMs, currentItem)
                // After a sync, the metadata copy below is skipped.
                return
            }
        }

        // Metadata flagged wl_is_per_track_metadata is never copied into the current set.
        if (mediaMetadata.extras?.getBoolean("wl_is_per_track_metadata", false) == true) return
        // Each field prefers a non-blank wl_base_ extra and falls back to the standard metadata
        // field. For example, an empty wl_base_title with title "Live" yields "Live".
        val title = if (mediaMetadata.extras != null) {
            mediaMetadata.extras?.getString("wl_base_title")?.takeIf { it.isNotBlank() }
                ?: mediaMetadata.title?.toString()
        } else {
            mediaMetadata.title?.toString()
        }

        val artist = if (mediaMetadata.extras != null) {
            mediaMetadata.extras?.getString("wl_base_artist")?.takeIf { it.isNotBlank() }
                ?: mediaMetadata.artist?.toString()
        } else {
            mediaMetadata.artist?.toString()
        }

        // A blank album yields null, so the set keeps its festivalName rather than taking an empty
        // one.
        val album = if (mediaMetadata.extras != null) {
            mediaMetadata.extras?.getString("wl_base_album")?.takeIf { it.isNotBlank() }
                ?: mediaMetadata.albumTitle?.toString()?.takeIf { it.isNotBlank() }
        } else {
            mediaMetadata.albumTitle?.toString()?.takeIf { it.isNotBlank() }
        }

        val art = mediaMetadata.artworkUri?.toString()
        // Only a known title triggers an update. A missing artist, album or artwork keeps the
        // set's existing value, and copy keeps its id.
        if (currentItem != null && title != null && activeSet != null) {
            val updatedSet = activeSet.copy(
                title = title,
                djName = artist ?: activeSet.djName,
                festivalName = album ?: activeSet.festivalName,
                coverUrl = art ?: activeSet.coverUrl
            )
            this.viewModel.setCurrentPlayingSet(updatedSet)
        }
    }
}
