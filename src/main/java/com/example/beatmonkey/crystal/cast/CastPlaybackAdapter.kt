/*
 * Wraps a Cast-backed Media3 Player so that queue edits, seeks, play/pause and prepare requests go
 * through injected callbacks before, or instead of, reaching the delegate. Queue mutations are
 * always turned into QueueMutationHandler calls and never forwarded. Seeks and playback toggles
 * reach the delegate only when the handler or PlayWhenReadyGuard returns false. Metadata pushed in
 * through updateSyncedMediaMetadata overrides the delegate's metadata for the one media id it
 * names, and both the direct getters and the wrapped listener callbacks read that shared override
 * state. Every listener is wrapped one-to-one, so delegate events are reported against this
 * adapter, with unsupported commands stripped and guarded pauses masked.
 */
package com.example.beatmonkey.crystal.cast

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup

import java.util.IdentityHashMap

/**
 * Casting Job:
 * - Keep this player from mutating the Cast receiver queue directly; queue changes and seeks are
 *   handed to the [QueueMutationHandler] first.
 * - Surface queue mutations back to the owning controller/service instead of applying them to the
 *   delegate.
 */
class CastPlaybackAdapter(
    delegate: Player,
    private val queueMutationHandler: QueueMutationHandler,
    private val playWhenReadyGuard: PlayWhenReadyGuard? = null
) : ForwardingPlayer(delegate) {
    /**
     * Receives every queue mutation the adapter intercepts. Ranges passed to it are half-open,
     * fromIndex inclusive and toIndex exclusive, so single-item calls arrive as [i, i + 1).
     */
    interface QueueMutationHandler {
        /**
         * Defaults to a no-op. The adapter still stops the delegate after this returns.
         */
        fun onStopRequested() = Unit
        fun onReplaceQueue(items: List<MediaItem>, startIndex: Int, startPositionMs: Long, resetPosition: Boolean)
        /**
         * Returning true consumes the seek and the delegate never sees it. The default false lets
         * every seek fall through to the delegate.
         */
        fun onSeekRequested(command: CastQueueMutationPlanner.PendingSeekCommand): Boolean = false
        fun onReplaceItems(fromIndex: Int, toIndex: Int, items: List<MediaItem>)
        fun onAddItems(index: Int, items: List<MediaItem>)
        fun onMoveItems(fromIndex: Int, toIndex: Int, newIndex: Int)
        fun onRemoveItems(fromIndex: Int, toIndex: Int)
        fun onClearItems()
        /**
         * A non-null value replaces the delegate's mediaItemCount as the append index in
         * addMediaItem and addMediaItems. This lets appends target a queue length the handler
         * knows about but the delegate may not yet report.
         */
        fun effectiveMediaItemCount(): Int? = null
    }

    /**
     * Supplies the rules the adapter uses to hold back prepare and playWhenReady changes and to
     * mask reported play state.
     */
    interface PlayWhenReadyGuard {
        fun shouldSuppressPrepare(): Boolean = false
        /**
         * While this returns true, getPlayWhenReady, isPlaying and the matching listener callbacks
         * report false even if the delegate is playing.
         */
        fun shouldShieldIntendedPause(): Boolean
        /**
         * Returning true means the guard consumed the request, so play, pause and setPlayWhenReady
         * skip the delegate.
         */
        fun onPlayWhenReadyRequested(playWhenReady: Boolean): Boolean
    }

    /**
     * Keyed by identity, so each distinct listener instance maps to exactly one wrapper even if
     * two listeners are equal. The stored wrapper is the object registered on the delegate, and
     * removal needs it. The values also serve as the broadcast list for synced metadata.
     */
    private val wrappedListeners = IdentityHashMap<Player.Listener, Player.Listener>()
    /**
     * The override applies only while the delegate's current item has this id. A null id never
     * matches a real item, so the override then stays dormant.
     */
    private var syncedMediaId: String? = null
    private var syncedMediaMetadata: MediaMetadata? = null
    /**
     * Last metadata handed to listeners, used to skip duplicate onMediaMetadataChanged calls. Both
     * this method and the wrapper's metadata callback write it.
     */
    private var lastNotifiedMetadata: MediaMetadata? = null

    /**
     * Casting Job:
     * - Update the canonical metadata the adapter should expose for the active Cast media item.
     * - Optionally notify adapter listeners immediately.
     */
    fun updateSyncedMediaMetadata(
        mediaId: String?,
        metadata: MediaMetadata?,
        notifyListeners: Boolean
    ) {
        // MediaMetadata.EMPTY is stored as null, so an empty payload clears the override instead
        // of masking the delegate's metadata.
        val resolvedMetadata = metadata?.takeIf { it != MediaMetadata.EMPTY }
        syncedMediaId = mediaId
        syncedMediaMetadata = resolvedMetadata
        // Only a full clear forgets the last notified value. After that, the same metadata pushed
        // again is announced once more.
        if (mediaId == null && resolvedMetadata == null) {
            lastNotifiedMetadata = null
        }
        // Example: pushing metadata M twice with notifyListeners=true calls listeners only the
        // first time, because the second call finds M equal to lastNotifiedMetadata.
        if (notifyListeners && resolvedMetadata != null && resolvedMetadata != lastNotifiedMetadata) {
            lastNotifiedMetadata = resolvedMetadata
            // Iterates a snapshot, so a listener that adds or removes listeners inside the
            // callback does not modify the map being walked.
            wrappedListeners.values.toList().forEach { listener ->
                listener.onMediaMetadataChanged(resolvedMetadata)
            }
        }
    }

    override fun addListener(listener: Player.Listener) {
        // Registering the same instance twice is ignored, so the delegate never holds two wrappers
        // that would double every callback.
        if (wrappedListeners.containsKey(listener)) return
        val adapterListener = AdapterListenerWrapper(listener)
        wrappedListeners[listener] = adapterListener
        wrappedPlayer.addListener(adapterListener)
    }

    override fun removeListener(listener: Player.Listener) {
        // Unknown listeners return early, so the delegate is never asked to remove something it
        // was never given.
        val adapterListener = wrappedListeners.remove(listener) ?: return
        wrappedPlayer.removeListener(adapterListener)
    }

    override fun isCommandAvailable(command: Int): Boolean {
        // Commands listed in UNSUPPORTED_COMMANDS are reported unavailable whatever the delegate
        // says.
        if (command in UNSUPPORTED_COMMANDS) return false
        return super.isCommandAvailable(command)
    }

    override fun getAvailableCommands(): Player.Commands =
        filterAvailableCommands(super.getAvailableCommands())

    /**
     * Casting Job:
     * - Present the same metadata contract to callers whether they read metadata directly from the
     *   player or only react to listener callbacks.
     */
    override fun getMediaMetadata(): MediaMetadata {
        // Reads the delegate's raw item rather than this class's patched getCurrentMediaItem, so
        // the id comparison uses the receiver's own media id.
        val item = super.getCurrentMediaItem() ?: return MediaMetadata.EMPTY
        // Precedence: synced override when ids match, then the item's own non-empty metadata, then
        // the delegate's player-level metadata. Example: synced id "a", current item "b" carrying
        // a title returns the item's own metadata.
        return when {
            syncedMediaMetadata != null && item.mediaId == syncedMediaId -> syncedMediaMetadata!!
            item.mediaMetadata != MediaMetadata.EMPTY -> item.mediaMetadata
            else -> super.getMediaMetadata()
        }
    }

    /**
     * Casting Job:
     * - Patch the current media item so callers that read the whole media item see the same logical
     *   metadata the adapter exposes directly.
     */
    override fun getCurrentMediaItem(): MediaItem? {
        val item = super.getCurrentMediaItem() ?: return null
        val syncedMetadata = syncedMediaMetadata
        // Returns the delegate's instance untouched when there is no override, the ids differ, or
        // the metadata already matches. Only a real mismatch pays for a rebuilt copy.
        return if (syncedMetadata == null || item.mediaId != syncedMediaId || item.mediaMetadata == syncedMetadata) {
            item
        } else {
            item.buildUpon().setMediaMetadata(syncedMetadata).build()
        }
    }

    /**
     * Casting Job:
     * - Playlist metadata changes are not supported; the command is also filtered out of the
     *   available commands.
     */
    override fun setPlaylistMetadata(playlistMetadata: MediaMetadata) {
        // Always throws, so callers must check getAvailableCommands first, which never lists this
        // command.
        throw UnsupportedOperationException("CastPlaybackAdapter does not support COMMAND_SET_PLAYLIST_METADATA")
    }

    /**
     * Casting Job:
     * - Casting lifecycle ownership stays with [CastManager].
     * - This override prevents callers of the adapter from releasing the delegate.
     */
    override fun release() {
        // Always throws. COMMAND_RELEASE is removed from the available commands so well-behaved
        // callers never reach this.
        throw UnsupportedOperationException("CastPlaybackAdapter lifecycle is managed by PlaybackService/CastManager")
    }

    /**
     * Casting Job:
     * - Let the guard suppress prepare calls before they reach the delegate.
     */
    override fun prepare() {
        // A suppressed prepare returns silently without telling the caller it was dropped.
        if (playWhenReadyGuard?.shouldSuppressPrepare() == true) return
        super.prepare()
    }

    /**
     * Casting Job:
     * - Notify the queue handler that a stop was requested before stopping the delegate.
     */
    override fun stop() {
        // The handler is notified before the delegate stops, and the delegate stop always runs
        // whatever the handler does.
        queueMutationHandler.onStopRequested()
        super.stop()
    }

    override fun getPlayWhenReady(): Boolean {
        val guard = playWhenReadyGuard
        // Masks the delegate's value while a pause is shielded. The delegate may still be playing
        // underneath.
        if (guard != null && guard.shouldShieldIntendedPause()) return false
        return super.getPlayWhenReady()
    }

    /**
     * Casting Job:
     * - Let the guard consume playWhenReady changes before they reach the delegate.
     */
    override fun setPlayWhenReady(playWhenReady: Boolean) {
        val guard = playWhenReadyGuard
        // The delegate changes playWhenReady only when the guard declines the request. This is the
        // same rule play() and pause() use.
        if (guard != null && guard.onPlayWhenReadyRequested(playWhenReady)) return
        super.setPlayWhenReady(playWhenReady)
    }

    /**
     * Casting Job:
     * - Mirror the same shielding rules for [Player.isPlaying]: report not playing while the guard
     *   shields an intended pause.
     */
    override fun isPlaying(): Boolean {
        val guard = playWhenReadyGuard
        if (guard != null && guard.shouldShieldIntendedPause()) return false
        return super.isPlaying()
    }

    /**
     * Casting Job:
     * - Let the guard consume play requests before they reach the delegate.
     */
    override fun play() {
        // Routed as a playWhenReady=true request, so guard logic written for setPlayWhenReady also
        // covers play().
        val guard = playWhenReadyGuard
        if (guard != null && guard.onPlayWhenReadyRequested(true)) return
        super.play()
    }

    /**
     * Casting Job:
     * - Let the guard consume pause requests before they reach the delegate.
     */
    override fun pause() {
        val guard = playWhenReadyGuard
        if (guard != null && guard.onPlayWhenReadyRequested(false)) return
        super.pause()
    }

    /**
     * Casting Job:
     * - Route every seek entry point through the queue handler first; the delegate only seeks when
     *   the handler does not consume the request.
     */
    override fun seekToDefaultPosition() {
        // The no-argument form builds the command without an index, while the overload below
        // carries the caller's index.
        if (queueMutationHandler.onSeekRequested(CastQueueMutationPlanner.PendingSeekCommand.SeekToDefaultPosition())) {
            return
        }
        super.seekToDefaultPosition()
    }

    override fun seekToDefaultPosition(mediaItemIndex: Int) {
        if (queueMutationHandler.onSeekRequested(
                CastQueueMutationPlanner.PendingSeekCommand.SeekToDefaultPosition(mediaItemIndex)
            )
        ) {
            return
        }
        super.seekToDefaultPosition(mediaItemIndex)
    }

    override fun seekTo(positionMs: Long) {
        // Position-only seek stays on the current item. The handler receives the raw millisecond
        // value, including C.TIME_UNSET.
        if (queueMutationHandler.onSeekRequested(CastQueueMutationPlanner.PendingSeekCommand.SeekToPosition(positionMs))) {
            return
        }
        super.seekTo(positionMs)
    }

    /**
     * Casting Job:
     * - Seek requests are routed through the queue handler before the delegate sees them.
     */
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        if (
            queueMutationHandler.onSeekRequested(
                CastQueueMutationPlanner.PendingSeekCommand.SeekToIndex(mediaItemIndex, positionMs)
            )
        ) {
            return
        }
        super.seekTo(mediaItemIndex, positionMs)
    }

    /**
     * Casting Job:
     * - Keep relative seek gestures aligned with the same queue handler rules used for absolute
     *   seeks.
     */
    override fun seekBack() {
        // Relative seeks are sent as parameterless commands. Any increment is applied only by the
        // delegate when the handler declines.
        if (queueMutationHandler.onSeekRequested(CastQueueMutationPlanner.PendingSeekCommand.SeekBack)) {
            return
        }
        super.seekBack()
    }

    override fun seekForward() {
        if (queueMutationHandler.onSeekRequested(CastQueueMutationPlanner.PendingSeekCommand.SeekForward)) {
            return
        }
        super.seekForward()
    }

    @Deprecated("Deprecated in Java")
    fun seekToPreviousWindow() {
        // The deprecated window form sends the same SeekToPreviousMediaItem command as
        // seekToPreviousMediaItem, so the handler cannot tell the two apart.
        if (queueMutationHandler.onSeekRequested(CastQueueMutationPlanner.PendingSeekCommand.SeekToPreviousMediaItem)) {
            return
        }
        super.seekToPreviousMediaItem()
    }

    override fun seekToPreviousMediaItem() {
        if (queueMutationHandler.onSeekRequested(CastQueueMutationPlanner.PendingSeekCommand.SeekToPreviousMediaItem)) {
            return
        }
        super.seekToPreviousMediaItem()
    }

    override fun seekToPrevious() {
        // SeekToPrevious is kept separate from SeekToPreviousMediaItem because
        // Player.seekToPrevious may restart the current item instead of changing item.
        if (queueMutationHandler.onSeekRequested(CastQueueMutationPlanner.PendingSeekCommand.SeekToPrevious)) {
            return
        }
        super.seekToPrevious()
    }

    @Deprecated("Deprecated in Java")
    fun seekToNextWindow() {
        // Like the previous-window case, this shares the SeekToNextMediaItem command with
        // seekToNextMediaItem.
        if (queueMutationHandler.onSeekRequested(CastQueueMutationPlanner.PendingSeekCommand.SeekToNextMediaItem)) {
            return
        }
        super.seekToNextMediaItem()
    }

    override fun seekToNextMediaItem() {
        if (queueMutationHandler.onSeekRequested(CastQueueMutationPlanner.PendingSeekCommand.SeekToNextMediaItem)) {
            return
        }
        super.seekToNextMediaItem()
    }

    override fun seekToNext() {
        if (queueMutationHandler.onSeekRequested(CastQueueMutationPlanner.PendingSeekCommand.SeekToNext)) {
            return
        }
        super.seekToNext()
    }

    /**
     * Casting Job:
     * - Funnel every public queue-mutation entry point through the queue handler instead of letting
     *   downstream callers hit the Cast delegate directly.
     */
    override fun setMediaItem(mediaItem: MediaItem) {
        // None of the queue setters touch the delegate. TIME_UNSET together with
        // resetPosition=true asks for the default position of item 0.
        queueMutationHandler.onReplaceQueue(
            items = listOf(mediaItem),
            startIndex = 0,
            startPositionMs = C.TIME_UNSET,
            resetPosition = true
        )
    }

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        // An explicit start position is passed with resetPosition=false, so the handler should
        // honour startPositionMs rather than the default position.
        queueMutationHandler.onReplaceQueue(
            items = listOf(mediaItem),
            startIndex = 0,
            startPositionMs = startPositionMs,
            resetPosition = false
        )
    }

    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        // Example: resetPosition=false sends startIndex -1 with TIME_UNSET, which leaves the
        // handler no explicit index or position to use.
        queueMutationHandler.onReplaceQueue(
            items = listOf(mediaItem),
            startIndex = if (resetPosition) 0 else -1,
            startPositionMs = C.TIME_UNSET,
            resetPosition = resetPosition
        )
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>) {
        // toList copies the caller's mutable list, so later changes by the caller cannot alter
        // what the handler received.
        queueMutationHandler.onReplaceQueue(
            items = mediaItems.toList(),
            startIndex = 0,
            startPositionMs = C.TIME_UNSET,
            resetPosition = true
        )
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
        queueMutationHandler.onReplaceQueue(
            items = mediaItems.toList(),
            startIndex = if (resetPosition) 0 else -1,
            startPositionMs = C.TIME_UNSET,
            resetPosition = resetPosition
        )
    }

    override fun setMediaItems(
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ) {
        // The caller's index and position are passed through unchanged without bounds checks, and
        // resetPosition is false because the start point is explicit.
        queueMutationHandler.onReplaceQueue(
            items = mediaItems.toList(),
            startIndex = startIndex,
            startPositionMs = startPositionMs,
            resetPosition = false
        )
    }

    override fun addMediaItem(mediaItem: MediaItem) {
        // Appends at the handler's effective count when it provides one, otherwise at the
        // delegate's count. Example: handler reports 5 while the delegate shows 3, so the item is
        // inserted at 5.
        queueMutationHandler.onAddItems(
            index = queueMutationHandler.effectiveMediaItemCount() ?: mediaItemCount,
            items = listOf(mediaItem)
        )
    }

    override fun addMediaItem(index: Int, mediaItem: MediaItem) {
        // Explicit-index inserts skip effectiveMediaItemCount and pass the index as given.
        queueMutationHandler.onAddItems(index = index, items = listOf(mediaItem))
    }

    override fun addMediaItems(mediaItems: MutableList<MediaItem>) {
        queueMutationHandler.onAddItems(
            index = queueMutationHandler.effectiveMediaItemCount() ?: mediaItemCount,
            items = mediaItems.toList()
        )
    }

    override fun addMediaItems(index: Int, mediaItems: MutableList<MediaItem>) {
        queueMutationHandler.onAddItems(index = index, items = mediaItems.toList())
    }

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) {
        // A single move is expressed as a one-item range. Example: moveMediaItem(2, 0) becomes
        // onMoveItems(2, 3, 0).
        queueMutationHandler.onMoveItems(
            fromIndex = currentIndex,
            toIndex = currentIndex + 1,
            newIndex = newIndex
        )
    }

    override fun moveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) {
        queueMutationHandler.onMoveItems(
            fromIndex = fromIndex,
            toIndex = toIndex,
            newIndex = newIndex
        )
    }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        // Example: replaceMediaItem(4, x) becomes onReplaceItems(4, 5, [x]), replacing exactly one
        // slot.
        queueMutationHandler.onReplaceItems(
            fromIndex = index,
            toIndex = index + 1,
            items = listOf(mediaItem)
        )
    }

    override fun replaceMediaItems(
        fromIndex: Int,
        toIndex: Int,
        mediaItems: MutableList<MediaItem>
    ) {
        queueMutationHandler.onReplaceItems(
            fromIndex = fromIndex,
            toIndex = toIndex,
            items = mediaItems.toList()
        )
    }

    override fun removeMediaItem(index: Int) {
        // Example: removeMediaItem(1) becomes onRemoveItems(1, 2).
        queueMutationHandler.onRemoveItems(fromIndex = index, toIndex = index + 1)
    }

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        queueMutationHandler.onRemoveItems(fromIndex = fromIndex, toIndex = toIndex)
    }

    override fun clearMediaItems() {
        // The delegate's queue is not cleared here. Clearing is left entirely to the handler.
        queueMutationHandler.onClearItems()
    }

    private fun filterAvailableCommands(commands: Player.Commands): Player.Commands {
        // Returns the original instance when nothing needs removing, so the common case builds no
        // new Commands object.
        if (!commands.containsAny(*UNSUPPORTED_COMMANDS)) return commands
        return commands.buildUpon()
            .removeAll(*UNSUPPORTED_COMMANDS)
            .build()
    }

    /**
     * Being inner gives the wrapper access to the adapter's synced metadata, guard and command
     * filter. Each wrapper forwards to exactly one client listener.
     */
    private inner class AdapterListenerWrapper(
        private val listener: Player.Listener
    ) : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Reports this adapter as the event source, so listeners that query the player inside
            // onEvents see the overridden metadata and masked play state, not the raw delegate.
            listener.onEvents(this@CastPlaybackAdapter, events)
        }

        /**
         * Callbacks without adapter-specific rules, like this one, forward their arguments
         * unchanged.
         */
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            listener.onTimelineChanged(timeline, reason)
        }

        /**
         * Casting Job:
         * - Reset synced receiver metadata when the active media item changes so callers never reuse
         *   stale overrides from a previous queue entry.
         */
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Sync state survives only a transition to the same media id, for example a repeat of
            // the current item. State is cleared before forwarding, so a listener that reads
            // metadata in this callback never sees the previous item's override.
            if (mediaItem == null || mediaItem.mediaId != syncedMediaId) {
                syncedMediaId = null
                syncedMediaMetadata = null
                lastNotifiedMetadata = null
            }
            listener.onMediaItemTransition(mediaItem, reason)
        }

        override fun onTracksChanged(tracks: Tracks) {
            listener.onTracksChanged(tracks)
        }

        /**
         * Casting Job:
         * - Normalize metadata callbacks through the adapter so listeners observe the synced
         *   metadata the same way [getMediaMetadata] exposes it.
         */
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            // Uses the delegate's raw current item so the id check matches the receiver's media
            // id, the same way getMediaMetadata does.
            val currentItem = super@CastPlaybackAdapter.getCurrentMediaItem()
            val resolvedMetadata = when {
                // With no current item, listeners get EMPTY, matching what getMediaMetadata
                // returns in that case.
                currentItem == null -> MediaMetadata.EMPTY
                syncedMediaMetadata != null && currentItem.mediaId == syncedMediaId -> syncedMediaMetadata!!
                else -> mediaMetadata
            }
            // Recording the forwarded value lets a later updateSyncedMediaMetadata with the same
            // metadata skip a redundant notification.
            lastNotifiedMetadata = resolvedMetadata
            listener.onMediaMetadataChanged(resolvedMetadata)
        }

        override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {
            listener.onPlaylistMetadataChanged(mediaMetadata)
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            listener.onIsLoadingChanged(isLoading)
        }

        @Suppress("DEPRECATION")
        override fun onLoadingChanged(isLoading: Boolean) {
            listener.onLoadingChanged(isLoading)
        }

        /**
         * Casting Job:
         * - Strip unsupported commands from delegate callbacks as well, keeping listener command
         *   availability aligned with [getAvailableCommands].
         */
        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
            // Without this filter, listeners could see commands that isCommandAvailable and
            // getAvailableCommands deny.
            listener.onAvailableCommandsChanged(filterAvailableCommands(availableCommands))
        }

        override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
            listener.onTrackSelectionParametersChanged(parameters)
        }

        /**
         * Casting Job:
         * - Apply the same pause-shield logic used by the direct getters so legacy consumers observe
         *   a consistent playWhenReady state.
         */
        @Suppress("DEPRECATION")
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            val guard = playWhenReadyGuard
            // Only true is masked. A false value passes through unchanged because it already
            // matches the shielded state.
            val shouldShield = playWhenReady && guard != null && guard.shouldShieldIntendedPause()
            val effectivePlayWhenReady = if (shouldShield) false else playWhenReady
            listener.onPlayerStateChanged(effectivePlayWhenReady, playbackState)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            listener.onPlaybackStateChanged(playbackState)
        }

        /**
         * Casting Job:
         * - Keep playWhenReady callbacks consistent with the guard.
         */
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val guard = playWhenReadyGuard
            // Same masking as the legacy onPlayerStateChanged, so both callback styles agree with
            // getPlayWhenReady.
            val shouldShield = playWhenReady && guard != null && guard.shouldShieldIntendedPause()
            val effectivePlayWhenReady = if (shouldShield) false else playWhenReady
            listener.onPlayWhenReadyChanged(effectivePlayWhenReady, reason)
        }

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
            listener.onPlaybackSuppressionReasonChanged(playbackSuppressionReason)
        }

        /**
         * Casting Job:
         * - Apply the pause-shield rules to isPlaying callbacks while the guard is holding an
         *   intended pause.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val guard = playWhenReadyGuard
            // Example: the delegate reports isPlaying=true while the guard shields, so the
            // listener receives false, matching isPlaying().
            val effectiveIsPlaying = if (isPlaying && guard != null && guard.shouldShieldIntendedPause()) {
                false
            } else {
                isPlaying
            }
            listener.onIsPlayingChanged(effectiveIsPlaying)
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            listener.onRepeatModeChanged(repeatMode)
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            listener.onShuffleModeEnabledChanged(shuffleModeEnabled)
        }

        override fun onPlayerError(error: PlaybackException) {
            // Errors from the delegate pass through unchanged. The adapter neither filters nor
            // remaps them.
            listener.onPlayerError(error)
        }

        override fun onPlayerErrorChanged(error: PlaybackException?) {
            listener.onPlayerErrorChanged(error)
        }

        @Suppress("DEPRECATION")
        override fun onPositionDiscontinuity(reason: Int) {
            listener.onPositionDiscontinuity(reason)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Position discontinuities pass through with the delegate's PositionInfo objects,
            // including media items that carry no synced metadata patch.
            listener.onPositionDiscontinuity(oldPosition, newPosition, reason)
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            listener.onPlaybackParametersChanged(playbackParameters)
        }

        override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {
            listener.onSeekBackIncrementChanged(seekBackIncrementMs)
        }

        override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {
            listener.onSeekForwardIncrementChanged(seekForwardIncrementMs)
        }

        override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {
            listener.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs)
        }

        override fun onAudioSessionIdChanged(audioSessionId: Int) {
            listener.onAudioSessionIdChanged(audioSessionId)
        }

        override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {
            listener.onAudioAttributesChanged(audioAttributes)
        }

        override fun onVolumeChanged(volume: Float) {
            listener.onVolumeChanged(volume)
        }

        override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {
            listener.onSkipSilenceEnabledChanged(skipSilenceEnabled)
        }

        override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {
            // Device info and device volume come straight from the delegate, so they describe the
            // Cast session as the delegate reports it.
            listener.onDeviceInfoChanged(deviceInfo)
        }

        override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {
            listener.onDeviceVolumeChanged(volume, muted)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            listener.onVideoSizeChanged(videoSize)
        }

        override fun onSurfaceSizeChanged(width: Int, height: Int) {
            listener.onSurfaceSizeChanged(width, height)
        }

        override fun onRenderedFirstFrame() {
            listener.onRenderedFirstFrame()
        }

        @Suppress("DEPRECATION")
        override fun onCues(cues: MutableList<Cue>) {
            listener.onCues(cues)
        }

        override fun onCues(cueGroup: CueGroup) {
            listener.onCues(cueGroup)
        }

        override fun onMetadata(metadata: Metadata) {
            // Timed stream metadata is forwarded as is and is unaffected by the synced
            // MediaMetadata override.
            listener.onMetadata(metadata)
        }
    }

    companion object {
        /**
         * The only source for command filtering in isCommandAvailable, getAvailableCommands and
         * the listener callback. Both commands listed here have overrides above that throw if
         * called directly.
         */
        val UNSUPPORTED_COMMANDS = intArrayOf(Player.COMMAND_SET_PLAYLIST_METADATA, Player.COMMAND_RELEASE)
    }
}
