/*
 * Plays a queue of public HTTPS streams on one Sonos coordinator, one AVTransport URI at a time:
 * it loads, seeks, plays and pauses with a bounded confirmation after every write, polls the
 * speaker for position and track end, and advances through the queue itself. Every remote write
 * is preceded by a write-ahead journal record (SonosWriteAheadJournalStore), and a record only
 * leaves the journal once the speaker is confirmed stopped or paused; anything else leaves it
 * UNCERTAIN, which blocks new playback until a retry or an explicit user acknowledgement.
 * Commands run one at a time; a newer load bumps the generation so older writes stop.
 */
package com.example.beatmonkey.crystal.sonos

import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Optional constructor settings: without journalStore, records live only in memory with locally
 * counted ids; onUrlRefresh maps a songId to a new stream URL or null; the three confirm timeouts
 * bound how long each kind of write waits for the speaker to show its result; confirmPollMs spaces
 * those reads; clockMs is the only clock used for deadlines and for the stop proof.
 */
class SonosPlaybackEngine(
    soapClient: SonosTransport,
    private val scope: CoroutineScope,
    private val journalStore: SonosWriteAheadJournalStore? = null,
    private val onUrlRefresh: suspend (String) -> String? = { null },
    private val onWarning: (String, String) -> Unit = { _, _ -> },
    internal val commandConfirmTimeoutMs: Long = 6_000L,
    internal val loadConfirmTimeoutMs: Long = 10_000L,
    internal val seekConfirmTimeoutMs: Long = 5_000L,
    private val pollIntervalMs: Long = 1_000L,
    private val confirmPollMs: Long = 200L,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // Internal, so that extension functions in this module can issue their speaker writes through
    // the same transport the engine reads from.
    internal val transport: SonosTransport = soapClient

    // loadQueue sets CONNECTING; a confirmed load or a successful poll sets CONNECTED; runCommand
    // turns a failure during CONNECTING into ERROR.
    enum class ConnectionStatus { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    // BUFFERING while a URI is being loaded or the speaker reports TRANSITIONING, READY after a
    // confirmed load, ENDED after the last item finished, and IDLE after a clear, an emptying
    // removal, an external takeover or a failed buffering command.
    enum class EnginePlaybackState { IDLE, BUFFERING, READY, ENDED }

    // In this class records are created as ACTIVE_OR_PENDING and only ever moved to UNCERTAIN; a
    // confirmed stop deletes the record instead of changing its status.
    enum class RemoteCleanupStatus { ACTIVE_OR_PENDING, UNCERTAIN, CONFIRMED_STOPPED_OR_PAUSED }

    // Each change replaces the whole value through copy or a new instance. The generation rises on
    // every load, skip, clear, reload after a removal, track advance and teardown, and writes
    // stamped with an older generation end in SupersededException.
    data class SonosEngineState(
        val speaker: SonosDiscoveredSpeaker? = null,
        val connectionStatus: ConnectionStatus = ConnectionStatus.DISCONNECTED,
        val playbackState: EnginePlaybackState = EnginePlaybackState.IDLE,
        val queue: List<SonosPublicMediaIdentity> = emptyList(),
        val currentIndex: Int = 0,
        val confirmedPositionMs: Long = 0L,
        val confirmedDurationMs: Long = 0L,
        val confirmedIsPlaying: Boolean = false,
        val playWhenReadyIntent: Boolean = false,
        val volume: Int = 0,
        val isMuted: Boolean = false,
        val lastError: SonosTransportError? = null,
        val generation: Long = 0L,
    ) {
        /**
         * Null when the queue is empty or currentIndex lies outside it, because getOrNull is used.
         */
        val activeMediaId: String? get() = queue.getOrNull(currentIndex)?.mediaId
    }

    /** What the write-ahead journal keeps about one speaker this engine may have changed. */
    data class RemoteSideEffectRecord(
        val journalId: Long,
        val engineGeneration: Long,
        val speaker: SonosDiscoveredSpeaker,
        val items: List<SonosMediaItem>,
        val currentIndex: Int,
        val positionMs: Long,
        val playWhenReadyIntent: Boolean,
        val mayHaveMutatedUri: Boolean,
        val mayHavePlayed: Boolean,
        val cleanupStatus: RemoteCleanupStatus,
        val lastError: SonosTransportError?,
        val cleanupAttemptedOnCancel: Boolean,
        val lateWritePending: Boolean,
    )

    // What another player needs to take over: the full items, index, position and intent. In
    // captureSnapshot, mayHavePlayed comes from the journal record when one exists, otherwise from
    // confirmedIsPlaying.
    data class SonosDisconnectSnapshot(
        val speaker: SonosDiscoveredSpeaker?,
        val items: List<SonosMediaItem>,
        val currentIndex: Int,
        val positionMs: Long,
        val playWhenReadyIntent: Boolean,
        val mayHavePlayed: Boolean,
        val confirmedIsPlaying: Boolean = false,
    )

    // remoteConfirmedStoppedOrPaused is also true when no speaker was attached, since then nothing
    // needed stopping.
    data class SonosDisconnectResult(
        val snapshot: SonosDisconnectSnapshot,
        val remoteConfirmedStoppedOrPaused: Boolean,
        val error: SonosTransportError?,
    )

    // preKeepWarmSnapshot is the live engine state when the cleaned speaker is the current one,
    // otherwise the copy kept in the journal record; error is null whenever the stop was
    // confirmed.
    data class RemoteCleanupResult(
        val speaker: SonosDiscoveredSpeaker,
        val preKeepWarmSnapshot: SonosDisconnectSnapshot,
        val remoteConfirmedStoppedOrPaused: Boolean,
        val mayHavePlayed: Boolean,
        val error: SonosTransportError?,
    )

    // Sent with tryEmit, which never suspends; once a slow collector leaves all 16 extra buffer
    // slots unread, a new event is dropped.
    sealed class SonosEngineEvent {
        /**
         * Emitted by the poll after the next item has been loaded and confirmed; a failed load
         * sends no event.
         */
        data class TrackAdvanced(val index: Int, val media: SonosPublicMediaIdentity) : SonosEngineEvent()
        data class QueueEnded(val lastMedia: SonosPublicMediaIdentity?) : SonosEngineEvent()
        /**
         * Carries the item the engine expected to hear, not what the other controller loaded.
         */
        data class ExternalTakeoverDetected(val expectedMedia: SonosPublicMediaIdentity?) : SonosEngineEvent()
        /**
         * action is the name handed to runCommand, such as "seekTo".
         */
        data class CommandFailed(val action: String, val error: SonosTransportError) : SonosEngineEvent()
        /**
         * Emitted by disconnect whether or not the speaker was confirmed stopped.
         */
        data class Disconnected(val snapshot: SonosDisconnectSnapshot) : SonosEngineEvent()
    }

    /** A write whose generation, speaker or operation fence is no longer current. */
    private class SupersededException : CancellationException("Sonos opdracht achterhaald")

    // Every command, disconnect and cleanup holds this mutex, so writes to a speaker never
    // interleave; polls only try it and are skipped instead of waiting.
    private val commandMutex = Mutex()
    private val _state = MutableStateFlow(SonosEngineState())
    val state: StateFlow<SonosEngineState> = _state.asStateFlow()
    private val _events = MutableSharedFlow<SonosEngineEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<SonosEngineEvent> = _events.asSharedFlow()

    // Guards journals and nextLocalJournalId; it is a plain monitor and is never held across a
    // suspension point.
    private val journalLock = Any()
    // One record per speaker key (the normalized coordinator UDN), so a new write to the same
    // speaker replaces its record while keeping the id and the flags already set.
    private val journals = LinkedHashMap<String, RemoteSideEffectRecord>()
    // Source of ids only when there is no journal store.
    private var nextLocalJournalId = 1L
    // Republished after every journal change, so observers can list the speakers that block
    // playback.
    private val _uncertainSpeakers = MutableStateFlow<List<SonosDiscoveredSpeaker>>(emptyList())
    val uncertainCleanupSpeakers: Flow<List<SonosDiscoveredSpeaker>> = _uncertainSpeakers.asStateFlow()

    // Full items including stream URLs, kept apart from state.queue, which holds only public
    // identities. The list is always replaced as a whole, never changed in place, so a reader sees
    // either the old or the new list.
    @Volatile private var items: List<SonosMediaItem> = emptyList()
    // At most one poll loop runs; startPolling cancels the previous one first.
    private var pollJob: Job? = null

    init {
        // Records left by an earlier process come back UNCERTAIN: the speaker may still play.
        when (val loaded = journalStore?.loadAndHydrate()) {
            is SonosWriteAheadJournalStore.StoreResult.Success -> synchronized(journalLock) {
                // Keyed the same way as live writes, so a later write to the same speaker merges
                // into the hydrated record instead of adding a second one.
                loaded.value.forEach { journals[keyOf(it.speaker)] = it.toHydratedEngineRecord() }
            }
            is SonosWriteAheadJournalStore.StoreResult.FailedClosed ->
                onWarning(TAG, "Sonos journal niet leesbaar: ${loaded.fault.reason}")
            // Without a store the journal starts empty and lives only in memory.
            null -> Unit
        }
        // Observers see hydrated uncertain speakers before any command runs.
        publishUncertain()
    }

    // ── Journal queries ──────────────────────────────────────────────────────

    fun hasUncertainRemoteCleanup(): Boolean =
        uncertainRemoteJournals().isNotEmpty() || journalStore?.hasFailClosedStorageFault() == true

    // Any record, whatever its status, counts as unresolved.
    fun hasUnresolvedRemoteJournal(): Boolean = synchronized(journalLock) { journals.isNotEmpty() }

    // Copied under the lock, so callers get a list that later journal changes do not touch.
    fun unresolvedRemoteJournals(): List<RemoteSideEffectRecord> = synchronized(journalLock) { journals.values.toList() }

    fun uncertainRemoteJournals(): List<RemoteSideEffectRecord> =
        unresolvedRemoteJournals().filter { it.cleanupStatus == RemoteCleanupStatus.UNCERTAIN }

    // A fail-closed storage fault counts as uncertain cleanup, so an unreadable journal blocks
    // playback just like an uncertain record.
    fun isReadyForPlayback(): Boolean {
        val s = _state.value
        return s.speaker != null && s.queue.isNotEmpty() &&
            s.connectionStatus == ConnectionStatus.CONNECTED && !hasUncertainRemoteCleanup()
    }

    // Runs without the command mutex and reads the state once, so the fields come from one
    // consistent value.
    fun captureSnapshot(): SonosDisconnectSnapshot {
        val s = _state.value
        val journal = s.speaker?.let { synchronized(journalLock) { journals[keyOf(it)] } }
        return SonosDisconnectSnapshot(
            speaker = s.speaker,
            items = items,
            currentIndex = s.currentIndex,
            positionMs = s.confirmedPositionMs,
            playWhenReadyIntent = s.playWhenReadyIntent,
            mayHavePlayed = journal?.mayHavePlayed ?: s.confirmedIsPlaying,
            confirmedIsPlaying = s.confirmedIsPlaying,
        )
    }

    // ── Playback commands ────────────────────────────────────────────────────

    suspend fun loadQueue(
        speaker: SonosDiscoveredSpeaker,
        items: List<SonosMediaItem>,
        startIndex: Int,
        positionMs: Long,
        playWhenReady: Boolean,
        operationFence: () -> Boolean = { true },
    ): Result<Unit> = runCommand("loadQueue") {
        // Checked first; this also keeps the coerceIn below from getting an empty range.
        if (items.isEmpty()) throw policy("Geen items om op Sonos af te spelen")
        // An uncertain record for any speaker, not only this one, blocks a new load.
        if (hasUncertainRemoteCleanup()) throw policy(SonosUncertainCleanupPolicy.BLOCKED_EXPLANATION)
        // Another speaker still holding our stream is stopped first, so two rooms never play.
        val previous = _state.value.speaker
        // Speakers are compared by normalized coordinator UDN, so two entries for the same group
        // count as one speaker and need no cleanup.
        if (previous != null && !sameSpeaker(previous, speaker)) {
            // The previous speaker is stopped and torn down, which also clears the items and
            // raises the generation.
            val cleanup = cleanupSpeakerLocked(previous, stopRemote = true, teardown = true, clearItems = true)
            // Only a confirmed stop lets the load go on; otherwise the new speaker is never
            // written to.
            if (!cleanup.remoteConfirmedStoppedOrPaused) {
                throw SonosTransportException(cleanup.error ?: policy("Vorige Sonos speaker niet bevestigd gestopt").error)
            }
        }
        stopPolling()
        this.items = items.toList()
        // Derived after any teardown: a teardown from generation 4 leaves 5, and this load runs as
        // 6.
        val generation = _state.value.generation + 1
        // Clamped into the queue: startIndex 7 with 3 items gives 2, and -1 gives 0.
        val index = startIndex.coerceIn(0, items.lastIndex)
        // A fresh state, so no position, error or playing flag from the old queue survives; only
        // volume and mute carry over.
        _state.value = SonosEngineState(
            speaker = speaker,
            connectionStatus = ConnectionStatus.CONNECTING,
            playbackState = EnginePlaybackState.BUFFERING,
            queue = items.map { it.toPublicIdentity() },
            currentIndex = index,
            volume = _state.value.volume,
            isMuted = _state.value.isMuted,
            generation = generation,
        )
        // The caller's URLs are used as given on the first load; skips, advances and reloads after
        // a removal ask onUrlRefresh first.
        loadItemAt(generation, speaker, index, positionMs, playWhenReady, operationFence, refreshUrl = false)
        // After the load, so a failure to read volume or mute cannot block playback.
        refreshVolumeBestEffort(speaker)
        // Polling starts only after the load is confirmed; a load that throws leaves no poll loop
        // running.
        startPolling(generation)
    }

    suspend fun skipToIndex(index: Int, playWhenReady: Boolean, positionMs: Long = 0L): Result<Unit> =
        runCommand("skipToIndex") {
            val speaker = requireSpeaker()
            if (hasUncertainRemoteCleanup()) throw policy(SonosUncertainCleanupPolicy.BLOCKED_EXPLANATION)
            // A new generation ends the old poll loop and makes any write still stamped with the
            // old one fail.
            val generation = bumpGeneration()
            // Uses refreshed URLs, and the index is clamped to the current queue.
            loadItemAt(generation, speaker, index.coerceIn(0, items.lastIndex), positionMs, playWhenReady, { true }, refreshUrl = true)
            // Restarts polling for the new generation.
            startPolling(generation)
        }

    suspend fun play(): Result<Unit> = runCommand("play") {
        val speaker = requireSpeaker()
        if (hasUncertainRemoteCleanup()) throw policy(SonosUncertainCleanupPolicy.BLOCKED_EXPLANATION)
        // Play does not replace the URI, so the generation stays and the poll loop keeps running.
        val generation = _state.value.generation
        val item = currentItem()
        _state.value = _state.value.copy(playWhenReadyIntent = true, lastError = null)
        // The journal record is written before the play command, with mayHavePlayed set.
        recordSideEffect(speaker, generation, mayHaveMutatedUri = false, mayHavePlayed = true)
        playSpeaker(speaker)
        confirmPlayingAfterWrite(generation, speaker, { true }, item)
        // Playing is marked confirmed only after the speaker reported it.
        _state.value = _state.value.copy(
            confirmedIsPlaying = true,
            connectionStatus = ConnectionStatus.CONNECTED,
            playbackState = EnginePlaybackState.READY,
        )
    }

    // Pause and stop share one path; they differ only in which write goes to the speaker.
    suspend fun pause(): Result<Unit> = runCommand("pause") { stopOrPauseCurrent(stopRemote = false) }

    suspend fun stop(): Result<Unit> = runCommand("stop") { stopOrPauseCurrent(stopRemote = true) }

    /** Stops the speaker's audio but keeps the queue and connection. */
    suspend fun stopSourcePlayback(): Result<Unit> = stop()

    // Clears the queue but keeps the speaker and connection fields, because the cleanup below runs
    // without teardown.
    suspend fun clearQueue(stopRemote: Boolean): Result<Unit> = runCommand("clearQueue") {
        val speaker = _state.value.speaker
        if (speaker != null) {
            // The journal record is removed only when the stop or pause is confirmed; otherwise it
            // becomes UNCERTAIN.
            val cleanup = cleanupSpeakerLocked(speaker, stopRemote, teardown = false, clearItems = true)
            // Throws only when the cleanup reports no confirmed stop and also carries an error.
            if (!cleanup.remoteConfirmedStoppedOrPaused && cleanup.error != null) throw SonosTransportException(cleanup.error)
        }
        stopPolling()
        items = emptyList()
        _state.value = _state.value.copy(
            queue = emptyList(),
            currentIndex = 0,
            playbackState = EnginePlaybackState.IDLE,
            confirmedIsPlaying = false,
            playWhenReadyIntent = false,
            confirmedPositionMs = 0L,
            confirmedDurationMs = 0L,
            generation = _state.value.generation + 1,
        )
    }

    // Seeks within the current URI without changing the generation.
    suspend fun seekTo(positionMs: Long): Result<Unit> = runCommand("seekTo") {
        val speaker = requireSpeaker()
        val generation = _state.value.generation
        // Negative targets become 0.
        val target = positionMs.coerceAtLeast(0L)
        // Checked before the journal is touched, so a seek for a gone speaker records nothing.
        ensureWriteAllowed(generation, speaker) { true }
        // The record may only be marked as having played when the engine has already confirmed
        // playback.
        recordSideEffect(speaker, generation, mayHaveMutatedUri = false, mayHavePlayed = _state.value.confirmedIsPlaying)
        seekRelTime(speaker, target)
        confirmSeekAfterWrite(generation, speaker, { true }, currentItem(), target)
        // Stores the requested target rather than the position the speaker reported.
        _state.value = _state.value.copy(confirmedPositionMs = target)
    }

    // Queue edits only change the engine's list: the speaker holds one URI, and the next one is
    // loaded when the current track ends.
    suspend fun addItems(index: Int, newItems: List<SonosMediaItem>): Result<Unit> = runCommand("addItems") {
        // Clamped, so an index past the end appends.
        val at = index.coerceIn(0, items.size)
        val current = _state.value.currentIndex
        // Insertions at or before the current item shift it: current 2 with 3 items inserted at 2
        // becomes 5, so the same item stays current; an insertion at 3 leaves it at 2. With an
        // empty queue nothing shifts.
        val shift = if (items.isNotEmpty() && at <= current) newItems.size else 0
        publishQueue(items.toMutableList().apply { addAll(at, newItems) }, current + shift)
    }

    // Builds a permutation of the old indices and then maps it to items. Example: 5 items, current
    // 1, moving [0,2) to newIndex 3 gives [2,3,4] after the removal and [2,3,4,0,1] after the
    // insert, so current becomes 4.
    suspend fun moveItems(fromIndex: Int, toIndex: Int, newIndex: Int): Result<Unit> = runCommand("moveItems") {
        val order = items.indices.toMutableList()
        val moved = order.subList(fromIndex, toIndex).toList()
        order.subList(fromIndex, toIndex).clear()
        // newIndex counts positions in the list after the moved range was taken out.
        order.addAll(newIndex.coerceIn(0, order.size), moved)
        // indexOf gives -1 when the current index is not in the order list (for example an empty
        // queue); that becomes 0.
        publishQueue(order.map { items[it] }, order.indexOf(_state.value.currentIndex).coerceAtLeast(0))
    }

    suspend fun replaceItems(fromIndex: Int, toIndex: Int, newItems: List<SonosMediaItem>): Result<Unit> =
        runCommand("replaceItems") {
            val list = items.toMutableList()
            list.subList(fromIndex, toIndex).clear()
            list.addAll(fromIndex, newItems)
            val current = _state.value.currentIndex
            // Items after the range shift by the change in length: current 5 with [1,3) replaced
            // by 4 items gives 5 + 4 - 2 = 7. A current item inside the range keeps its numeric
            // index.
            val next = if (current >= toIndex) current + newItems.size - (toIndex - fromIndex) else current
            // Clamped to the new last index, or 0 when the list is empty.
            publishQueue(list, next.coerceIn(0, (list.size - 1).coerceAtLeast(0)))
        }

    suspend fun removeItems(fromIndex: Int, toIndex: Int): Result<Unit> = runCommand("removeItems") {
        val current = _state.value.currentIndex
        val list = items.toMutableList().apply { subList(fromIndex, toIndex).clear() }
        when {
            current < fromIndex -> publishQueue(list, current)
            // Example: current 6 with [2,4) removed gives 4.
            current >= toIndex -> publishQueue(list, current - (toIndex - fromIndex))
            // The current item was removed and nothing is left: the speaker must be confirmed
            // stopped before the empty queue is published.
            list.isEmpty() -> {
                _state.value.speaker?.let {
                    val cleanup = cleanupSpeakerLocked(it, stopRemote = true, teardown = false, clearItems = true)
                    if (!cleanup.remoteConfirmedStoppedOrPaused) {
                        throw SonosTransportException(cleanup.error ?: policy("Sonos stoppen niet bevestigd").error)
                    }
                }
                publishQueue(list, 0)
                _state.value = _state.value.copy(playbackState = EnginePlaybackState.IDLE, confirmedIsPlaying = false)
            }
            else -> {
                // The playing item was removed: the item now at its place takes over.
                val speaker = requireSpeaker()
                // Example: 5 items, current 4, [3,5) removed leaves 3 items, so index 3 is clamped
                // to 2.
                publishQueue(list, fromIndex.coerceAtMost(list.lastIndex))
                val generation = bumpGeneration()
                // The new current item starts from 0, playing only if playback was wanted before.
                loadItemAt(generation, speaker, fromIndex.coerceAtMost(list.lastIndex), 0L, _state.value.playWhenReadyIntent, { true }, refreshUrl = true)
                startPolling(generation)
            }
        }
    }

    // Volume goes straight to the transport without a journal record, and the state changes only
    // after the transport call returned without throwing.
    suspend fun setVolume(volume0To100: Int): Result<Unit> = runCommand("setVolume") {
        val speaker = requireSpeaker()
        val volume = volume0To100.coerceIn(0, 100)
        // The grouped flag is passed on, so the transport can treat a multi-member group
        // differently.
        transport.setVolume(speaker.coordinatorIp, volume, speaker.isGroupedWithMultipleMembers)
        _state.value = _state.value.copy(volume = volume)
    }

    suspend fun setMute(muted: Boolean): Result<Unit> = runCommand("setMute") {
        val speaker = requireSpeaker()
        transport.setMute(speaker.coordinatorIp, muted, speaker.isGroupedWithMultipleMembers)
        _state.value = _state.value.copy(isMuted = muted)
    }

    /**
     * Reads transport and position once. A track that ran to its end advances the queue; a URI
     * the engine did not load means another controller took the speaker over.
     */
    suspend fun pollOnce(): Result<Unit> {
        // A running command holds the mutex; this poll is then skipped and reported as success.
        if (!commandMutex.tryLock()) return Result.success(Unit)
        return try {
            pollLocked()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Poll failures set lastError but emit no CommandFailed event.
            _state.value = _state.value.copy(lastError = toTransportError(e))
            Result.failure(e)
        } finally {
            commandMutex.unlock()
        }
    }

    // ── Cleanup ──────────────────────────────────────────────────────────────

    /** Stops the current speaker, clears its journal once confirmed, and resets the engine. */
    suspend fun disconnect(stopRemote: Boolean = true): SonosDisconnectResult = commandMutex.withLock {
        // Taken before cleanup, so the snapshot still holds the queue that teardown clears.
        val snapshot = captureSnapshot()
        stopPolling()
        val speaker = snapshot.speaker
        // With no speaker attached there is nothing to stop, so it reports success.
        val result = if (speaker == null) {
            SonosDisconnectResult(snapshot, remoteConfirmedStoppedOrPaused = true, error = null)
        } else {
            val cleanup = cleanupSpeakerLocked(speaker, stopRemote, teardown = true, clearItems = true)
            SonosDisconnectResult(snapshot, cleanup.remoteConfirmedStoppedOrPaused, cleanup.error)
        }
        // Sent in every case; callers read the result for whether the stop was confirmed.
        _events.tryEmit(SonosEngineEvent.Disconnected(snapshot))
        result
    }

    // Sends nothing to a speaker that has no journal record.
    suspend fun cleanupIfUnresolved(speaker: SonosDiscoveredSpeaker, stopOnCleanup: Boolean): RemoteCleanupResult =
        commandMutex.withLock { cleanupSpeakerLocked(speaker, stopOnCleanup, teardown = true, clearItems = true) }

    suspend fun cleanupJournalTarget(record: RemoteSideEffectRecord, stopOnCleanup: Boolean): RemoteCleanupResult =
        commandMutex.withLock {
            // Prefers the live record, so flags and id changes made after the caller took its copy
            // are used.
            val known = synchronized(journalLock) { journals[keyOf(record.speaker)] }
            cleanupRecordLocked(known ?: record, stopOnCleanup, teardown = true, clearItems = true)
        }

    suspend fun cleanupSpeakerByTarget(
        targetRoom: SonosDiscoveredSpeaker,
        stopRemote: Boolean,
        teardownAfterCleanup: Boolean,
        consumeHandoff: Boolean,
    ): RemoteCleanupResult = commandMutex.withLock {
        // consumeHandoff decides whether the engine's items are cleared on teardown.
        cleanupSpeakerLocked(targetRoom, stopRemote, teardownAfterCleanup, clearItems = consumeHandoff)
    }

    /**
     * Tries to stop every speaker in the journal. Without [force], a speaker whose stop already
     * failed during a cancel is reported as it stands instead of being written to again.
     */
    suspend fun cleanupAllUnresolvedJournals(force: Boolean): List<RemoteCleanupResult> = commandMutex.withLock {
        // Stopped first, because the cleanups below may tear down the current speaker.
        stopPolling()
        val results = unresolvedRemoteJournals().map { record ->
            if (!force && record.cleanupStatus == RemoteCleanupStatus.UNCERTAIN && record.cleanupAttemptedOnCancel) {
                RemoteCleanupResult(record.speaker, snapshotOf(record), false, record.mayHavePlayed, record.lastError)
            } else {
                cleanupRecordLocked(record, stopRemote = true, teardown = true, clearItems = true)
            }
        }
        // The current speaker is torn down even when it had no journal record.
        _state.value.speaker?.let { teardownIfCurrent(it, clearItems = true) }
        results
    }

    /**
     * The user accepts the risk of the exact uncertain records shown to them: only when [expected]
     * names every journal entry, all of them uncertain, is the journal cleared.
     */
    fun acknowledgeUncertainRisk(expected: Set<RemoteSideEffectRecord>): Boolean {
        // Compared by journalId only, so copies with other field values still match.
        val expectedIds = expected.map { it.journalId }.toSet()
        val current = unresolvedRemoteJournals()
        // The user must have seen exactly the current set, and every entry must be UNCERTAIN; an
        // empty set is refused.
        if (expectedIds.isEmpty() || current.map { it.journalId }.toSet() != expectedIds ||
            current.any { it.cleanupStatus != RemoteCleanupStatus.UNCERTAIN }
        ) return false
        // If the store refuses, the in-memory journal stays as it is.
        if (journalStore != null && !journalStore.removeUncertainAfterUserAcknowledgement(expectedIds)) return false
        synchronized(journalLock) { journals.clear() }
        publishUncertain()
        return true
    }

    // ── Write confirmation (used by the write extension files) ───────────────

    internal fun ensureWriteAllowed(expectedGeneration: Long, speaker: SonosDiscoveredSpeaker, operationFence: () -> Boolean) {
        // The write fence: the generation must match, a speaker must be attached and be the same
        // speaker, and the caller's fence must still hold.
        val s = _state.value
        if (s.generation != expectedGeneration || s.speaker == null || !sameSpeaker(s.speaker, speaker) || !operationFence()) {
            // SupersededException is a CancellationException, which runCommand catches first and
            // returns as a failure without lastError or an event.
            throw SupersededException()
        }
    }

    internal suspend fun confirmTransportTransition(
        expectedGeneration: Long,
        speaker: SonosDiscoveredSpeaker,
        item: SonosMediaItem,
        timeoutMs: Long,
        operationFence: () -> Boolean,
        accept: (SonosTransportInfo) -> Boolean,
    ) {
        // The speaker is read at least once even with a zero timeout; a timeout of 6000 with polls
        // of 200 gives about 30 reads, fewer when reads are slow.
        val deadline = clockMs() + timeoutMs
        while (true) {
            // Checked on each round, so a newer load aborts a confirmation still in progress.
            ensureWriteAllowed(expectedGeneration, speaker, operationFence)
            if (accept(transport.getTransportInfo(speaker.coordinatorIp))) return
            if (clockMs() >= deadline) {
                throw SonosTransportException(SonosTransportError.TimeoutError("Sonos speaker bevestigde de opdracht voor ${item.title} niet"))
            }
            delay(confirmPollMs)
        }
    }

    internal suspend fun confirmSeekBounded(
        expectedGeneration: Long,
        speaker: SonosDiscoveredSpeaker,
        item: SonosMediaItem,
        targetMs: Long,
        timeoutMs: Long,
        operationFence: () -> Boolean,
    ) {
        val deadline = clockMs() + timeoutMs
        while (true) {
            ensureWriteAllowed(expectedGeneration, speaker, operationFence)
            val position = transport.getPositionInfo(speaker.coordinatorIp).relTimeMs
            // Example: target 60000, tolerance 2000, timeout 5000 accepts 58000 to 67000; the
            // upper bound includes the timeout, so a position that played on past the target
            // during the wait still counts. A null position never matches.
            if (position != null && position >= targetMs - SEEK_TOLERANCE_MS && position <= targetMs + SEEK_TOLERANCE_MS + timeoutMs) return
            if (clockMs() >= deadline) {
                throw SonosTransportException(SonosTransportError.TimeoutError("Sonos speaker bevestigde de positie in ${item.title} niet"))
            }
            delay(confirmPollMs)
        }
    }

    internal suspend fun confirmUriLoadedBounded(
        expectedGeneration: Long,
        speaker: SonosDiscoveredSpeaker,
        item: SonosMediaItem,
        timeoutMs: Long,
        operationFence: () -> Boolean,
    ): Boolean {
        val deadline = clockMs() + timeoutMs
        while (true) {
            ensureWriteAllowed(expectedGeneration, speaker, operationFence)
            // An exact string comparison; on timeout this returns false instead of throwing.
            if (transport.getMediaInfo(speaker.coordinatorIp).currentUri == item.streamUrl) return true
            if (clockMs() >= deadline) return false
            delay(confirmPollMs)
        }
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private suspend fun loadItemAt(
        generation: Long,
        speaker: SonosDiscoveredSpeaker,
        index: Int,
        positionMs: Long,
        playWhenReady: Boolean,
        operationFence: () -> Boolean,
        refreshUrl: Boolean,
    ) {
        // With refreshUrl the stored item may be replaced by one with a new URL on the same host.
        val item = if (refreshUrl) refreshedItem(index) else items[index]
        // State is set before the write, so the journal record written next holds the index and
        // position being loaded.
        _state.value = _state.value.copy(
            currentIndex = index,
            playbackState = EnginePlaybackState.BUFFERING,
            confirmedPositionMs = positionMs.coerceAtLeast(0L),
            confirmedDurationMs = item.durationMs ?: 0L,
            confirmedIsPlaying = false,
            playWhenReadyIntent = playWhenReady,
            lastError = null,
        )
        // Metadata is built before any write, so a URL that breaks the endpoint policy fails with
        // a policy error and nothing sent.
        val didl = try {
            SonosXmlCodec.buildDidlLiteMetadata(item)
        } catch (e: SonosEndpointPolicy.PolicyViolationException) {
            throw policy(e.message ?: "Sonos vereist een publieke HTTPS stream-URL")
        }
        // Checked after the suspending refresh, so a newer command in the meantime stops this
        // load.
        ensureWriteAllowed(generation, speaker, operationFence)
        // The record says the URI may change before it is set.
        recordSideEffect(speaker, generation, mayHaveMutatedUri = true, mayHavePlayed = false)
        setAvTransportUri(speaker, item, didl)
        confirmTrackLoaded(generation, speaker, operationFence, item)
        // A start position of 0 or less skips the seek.
        if (positionMs > 0L) {
            seekRelTime(speaker, positionMs)
            confirmSeekAfterWrite(generation, speaker, operationFence, item, positionMs)
        }
        if (playWhenReady) {
            // The record is updated to mayHavePlayed before the play command goes out.
            recordSideEffect(speaker, generation, mayHaveMutatedUri = true, mayHavePlayed = true)
            playSpeaker(speaker)
            confirmPlayingAfterWrite(generation, speaker, operationFence, item)
        } else if (transport.getTransportInfo(speaker.coordinatorIp).currentTransportState == SonosTransportState.PLAYING) {
            // Some players keep playing across a new URI; a paused load must stay silent.
            transport.pause(speaker.coordinatorIp)
        }
        // Reached only when every write was confirmed; the playing flag follows the request.
        _state.value = _state.value.copy(
            connectionStatus = ConnectionStatus.CONNECTED,
            playbackState = EnginePlaybackState.READY,
            confirmedIsPlaying = playWhenReady,
        )
    }

    private suspend fun stopOrPauseCurrent(stopRemote: Boolean) {
        val speaker = requireSpeaker()
        // Cleared before the write, and the generation is not bumped, so the existing poll loop
        // keeps watching the same item.
        _state.value = _state.value.copy(playWhenReadyIntent = false)
        writeCompletedStopOrPause(stopRemote, speaker)
        // The transition is accepted once the speaker reports STOPPED or PAUSED_PLAYBACK.
        confirmTransportTransition(_state.value.generation, speaker, currentItem(), commandConfirmTimeoutMs, { true }) {
            it.currentTransportState.isStoppedOrPaused()
        }
        _state.value = _state.value.copy(confirmedIsPlaying = false, lastError = null)
    }

    private suspend fun pollLocked() {
        val s = _state.value
        // With no speaker or no item at the current index, the poll does nothing.
        val speaker = s.speaker ?: return
        val item = items.getOrNull(s.currentIndex) ?: return
        val info = transport.getTransportInfo(speaker.coordinatorIp)
        val position = transport.getPositionInfo(speaker.coordinatorIp)
        // Reads taken for an older generation are dropped.
        if (_state.value.generation != s.generation) return
        // A blank track URI means the speaker reported no track, which is not taken for a
        // takeover.
        if (position.trackUri.isNotBlank() && position.trackUri != item.streamUrl) {
            // Another controller loaded something else: stop claiming the speaker's state.
            stopPolling()
            // Built from the state read at the start of the poll.
            _state.value = s.copy(
                playbackState = EnginePlaybackState.IDLE,
                confirmedIsPlaying = false,
                playWhenReadyIntent = false,
                lastError = SonosTransportError.ExternalTakeoverError("Sonos speaker wordt door een andere app bestuurd"),
            )
            _events.tryEmit(SonosEngineEvent.ExternalTakeoverDetected(item.toPublicIdentity()))
            return
        }
        val playing = info.currentTransportState == SonosTransportState.PLAYING
        val duration = position.trackDurationMs ?: s.confirmedDurationMs
        // Example: poll 1000 and tolerance 3000 with duration 240000 count as ended once STOPPED
        // follows a confirmed position of at least 236000 while playback was wanted. The position
        // used is the one confirmed earlier, not the one just read.
        val ended = info.currentTransportState == SonosTransportState.STOPPED && s.confirmedIsPlaying &&
            s.playWhenReadyIntent && duration > 0 && s.confirmedPositionMs >= duration - (pollIntervalMs + END_TOLERANCE_MS)
        if (ended) {
            val next = s.currentIndex + 1
            // The next item loads from 0 with play requested and a refreshed URL.
            if (next <= items.lastIndex) {
                val generation = bumpGeneration()
                loadItemAt(generation, speaker, next, 0L, true, { true }, refreshUrl = true)
                _events.tryEmit(SonosEngineEvent.TrackAdvanced(next, items[next].toPublicIdentity()))
                startPolling(generation)
            } else {
                // The last item ended: the state becomes ENDED and the intent is dropped, so later
                // polls do not count the end again.
                _state.value = s.copy(playbackState = EnginePlaybackState.ENDED, confirmedIsPlaying = false, playWhenReadyIntent = false)
                _events.tryEmit(SonosEngineEvent.QueueEnded(item.toPublicIdentity()))
            }
            return
        }
        // Normal update: a missing relative time or duration keeps the last confirmed value.
        _state.value = s.copy(
            connectionStatus = ConnectionStatus.CONNECTED,
            playbackState = if (info.currentTransportState == SonosTransportState.TRANSITIONING) {
                EnginePlaybackState.BUFFERING
            } else {
                EnginePlaybackState.READY
            },
            confirmedIsPlaying = playing,
            confirmedPositionMs = position.relTimeMs ?: s.confirmedPositionMs,
            confirmedDurationMs = duration,
        )
    }

    private suspend fun cleanupSpeakerLocked(
        speaker: SonosDiscoveredSpeaker,
        stopRemote: Boolean,
        teardown: Boolean,
        clearItems: Boolean,
    ): RemoteCleanupResult {
        // The journal decides whether anything must be stopped.
        val record = synchronized(journalLock) { journals[keyOf(speaker)] }
        if (record == null) {
            // Nothing was ever written to this speaker, so there is nothing to stop.
            val snapshot = captureSnapshot()
            if (teardown) teardownIfCurrent(speaker, clearItems)
            // Reports confirmed with mayHavePlayed false, since no record shows any write.
            return RemoteCleanupResult(speaker, snapshot, true, false, null)
        }
        return cleanupRecordLocked(record, stopRemote, teardown, clearItems)
    }

    private suspend fun cleanupRecordLocked(
        record: RemoteSideEffectRecord,
        stopRemote: Boolean,
        teardown: Boolean,
        clearItems: Boolean,
    ): RemoteCleanupResult {
        val speaker = record.speaker
        // A live snapshot for the current speaker; for another speaker only the record knows the
        // queue.
        val snapshot = if (_state.value.speaker?.let { sameSpeaker(it, speaker) } == true) captureSnapshot() else snapshotOf(record)
        var error: SonosTransportError? = null
        val confirmedState = try {
            // Returns the confirmed state or throws.
            stopAndConfirm(speaker, stopRemote)
        } catch (e: CancellationException) {
            // On cancellation the record is marked UNCERTAIN with attemptedOnCancel set, so
            // cleanupAllUnresolvedJournals without force does not write to it again, and the
            // cancellation goes on.
            markUncertain(record, null, attemptedOnCancel = true)
            throw e
        } catch (e: Exception) {
            // Other failures are kept as the error and leave the record to be marked.
            error = toTransportError(e)
            null
        }
        // Removal needs both a confirmed state and the store's acceptance of the proof.
        val removed = confirmedState != null && removeJournal(speaker, confirmedState)
        if (!removed) {
            // A confirmed stop that the store refused still gets an error.
            if (error == null) error = SonosTransportError.PolicyViolation("Sonos stoppen niet bevestigd")
            markUncertain(record, error, attemptedOnCancel = false)
        }
        if (teardown) teardownIfCurrent(speaker, clearItems)
        // The error is null only when the record was removed.
        return RemoteCleanupResult(speaker, snapshot, removed, record.mayHavePlayed, if (removed) null else error)
    }

    // Returns the confirmed state, or throws when the speaker cannot be brought there in time.
    private suspend fun stopAndConfirm(speaker: SonosDiscoveredSpeaker, stopRemote: Boolean): SonosTransportState {
        // A speaker already stopped or paused gets no write.
        val before = transport.getTransportInfo(speaker.coordinatorIp).currentTransportState
        if (before.isStoppedOrPaused()) return before
        // Stop or pause, as stopRemote chooses, followed by reads until the deadline.
        writeCompletedStopOrPause(stopRemote, speaker)
        val deadline = clockMs() + commandConfirmTimeoutMs
        while (true) {
            val now = transport.getTransportInfo(speaker.coordinatorIp).currentTransportState
            if (now.isStoppedOrPaused()) return now
            if (clockMs() >= deadline) {
                throw SonosTransportException(SonosTransportError.TimeoutError("Sonos speaker bevestigde stoppen niet"))
            }
            delay(confirmPollMs)
        }
    }

    private fun recordSideEffect(speaker: SonosDiscoveredSpeaker, generation: Long, mayHaveMutatedUri: Boolean, mayHavePlayed: Boolean) {
        // The new record merges with the previous one: both may-have flags only ever turn on, the
        // id is kept, and an UNCERTAIN status stays UNCERTAIN.
        val previous = synchronized(journalLock) { journals[keyOf(speaker)] }
        val s = _state.value
        val record = RemoteSideEffectRecord(
            journalId = previous?.journalId ?: 0L,
            engineGeneration = generation,
            speaker = speaker,
            items = items,
            currentIndex = s.currentIndex,
            positionMs = s.confirmedPositionMs,
            playWhenReadyIntent = s.playWhenReadyIntent,
            mayHaveMutatedUri = mayHaveMutatedUri || previous?.mayHaveMutatedUri == true,
            mayHavePlayed = mayHavePlayed || previous?.mayHavePlayed == true,
            cleanupStatus = previous?.cleanupStatus ?: RemoteCleanupStatus.ACTIVE_OR_PENDING,
            lastError = previous?.lastError,
            cleanupAttemptedOnCancel = false,
            lateWritePending = false,
        )
        // Write-ahead: no record on disk, no write to the speaker.
        storeRecord(record) ?: throw policy("Sonos veiligheidsjournal niet beschikbaar; opdracht geblokkeerd")
    }

    private fun markUncertain(record: RemoteSideEffectRecord, error: SonosTransportError?, attemptedOnCancel: Boolean) {
        // The live record is preferred; a null error keeps the earlier one, and attemptedOnCancel
        // stays set once set. A record the store refuses still stays UNCERTAIN in memory.
        val current = synchronized(journalLock) { journals[keyOf(record.speaker)] } ?: record
        storeRecord(
            current.copy(
                cleanupStatus = RemoteCleanupStatus.UNCERTAIN,
                lastError = error ?: current.lastError,
                cleanupAttemptedOnCancel = attemptedOnCancel || current.cleanupAttemptedOnCancel,
            ),
        )
    }

    // Persists first and keeps the record in memory either way; null when the store refused it.
    private fun storeRecord(record: RemoteSideEffectRecord): RemoteSideEffectRecord? {
        val stored = journalStore?.recordFromEngineSideEffect(record)
        // With no store, ids come from the local counter; with a store, from the stored result, or
        // null when storing failed.
        val journalId = when (stored) {
            // A positive id is kept, so a second write to the same speaker keeps id 1 instead of
            // taking 2.
            null -> record.journalId.takeIf { it > 0 } ?: synchronized(journalLock) { nextLocalJournalId++ }
            else -> stored.getOrNull()?.journalId
        }
        // After a failed store the record stays in memory under its old id.
        val kept = record.copy(journalId = journalId ?: record.journalId)
        synchronized(journalLock) { journals[keyOf(record.speaker)] = kept }
        publishUncertain()
        // The record is held in memory either way; null only tells the caller that the store
        // refused it.
        return kept.takeIf { journalId != null }
    }

    private fun removeJournal(speaker: SonosDiscoveredSpeaker, confirmed: SonosTransportState): Boolean {
        // The proof carries the confirmed state and the time from clockMs.
        val proof = SonosWriteAheadJournalStore.ConfirmedRemoteStopProof(confirmed, clockMs())
        // If the store refuses the proof, the in-memory record stays.
        if (journalStore != null && !journalStore.confirmStoppedOrPausedAndRemove(speaker, proof).isSuccess) return false
        synchronized(journalLock) { journals.remove(keyOf(speaker)) }
        publishUncertain()
        return true
    }

    private fun teardownIfCurrent(speaker: SonosDiscoveredSpeaker, clearItems: Boolean) {
        val s = _state.value
        // Does nothing for a speaker that is not the current one.
        if (s.speaker == null || !sameSpeaker(s.speaker, speaker)) return
        stopPolling()
        if (clearItems) items = emptyList()
        // A reset state keeps volume and mute, and its new generation ends any running writes and
        // polls.
        _state.value = SonosEngineState(volume = s.volume, isMuted = s.isMuted, generation = s.generation + 1)
    }

    private suspend fun refreshedItem(index: Int): SonosMediaItem {
        val item = items[index]
        // Only a fresh URL on the same host replaces the stored one, so an external stream is
        // never swapped for a server URL.
        val fresh = try {
            // Refresh or validation failures leave the stored URL in use.
            onUrlRefresh(item.songId)?.let(SonosEndpointPolicy::validatePublicStreamUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Host comparison ignores case, because hostOf lowercases it.
        if (fresh == null || fresh == item.streamUrl || hostOf(fresh) != hostOf(item.streamUrl)) return item
        val updated = item.copy(streamUrl = fresh)
        // The refreshed URL is stored, so later loads of this item start from it.
        items = items.toMutableList().also { it[index] = updated }
        return updated
    }

    private suspend fun refreshVolumeBestEffort(speaker: SonosDiscoveredSpeaker) {
        // Only SonosTransportException is turned into a warning; other exceptions reach the
        // caller.
        try {
            val group = speaker.isGroupedWithMultipleMembers
            val volume = transport.getVolume(speaker.coordinatorIp, group)
            val muted = transport.getMute(speaker.coordinatorIp, group)
            _state.value = _state.value.copy(volume = volume, isMuted = muted)
        } catch (e: SonosTransportException) {
            onWarning(TAG, "Sonos volume niet leesbaar: ${e.error.code}")
        }
    }

    // Changes the list and index only; the speaker and the generation stay untouched.
    private fun publishQueue(list: List<SonosMediaItem>, currentIndex: Int) {
        items = list
        _state.value = _state.value.copy(queue = list.map { it.toPublicIdentity() }, currentIndex = currentIndex)
    }

    private fun startPolling(generation: Long) {
        stopPolling()
        // The first poll comes one interval after the start; the loop ends once the generation
        // changes or the job is cancelled, and poll results are ignored.
        pollJob = scope.launch {
            while (isActive && _state.value.generation == generation) {
                delay(pollIntervalMs)
                if (_state.value.generation != generation) break
                pollOnce()
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    // Results of a command: a superseded write fails silently, cancellation goes on, and any other
    // failure sets lastError, emits CommandFailed and warns.
    private suspend fun runCommand(action: String, block: suspend () -> Unit): Result<Unit> = commandMutex.withLock {
        try {
            block()
            Result.success(Unit)
        } catch (e: SupersededException) {
            Result.failure(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val error = toTransportError(e)
            val s = _state.value
            // A failure during BUFFERING drops to IDLE and not playing; a failure during
            // CONNECTING turns into ERROR.
            _state.value = s.copy(
                lastError = error,
                confirmedIsPlaying = if (s.playbackState == EnginePlaybackState.BUFFERING) false else s.confirmedIsPlaying,
                playbackState = if (s.playbackState == EnginePlaybackState.BUFFERING) EnginePlaybackState.IDLE else s.playbackState,
                connectionStatus = if (s.connectionStatus == ConnectionStatus.CONNECTING) ConnectionStatus.ERROR else s.connectionStatus,
            )
            _events.tryEmit(SonosEngineEvent.CommandFailed(action, error))
            onWarning(TAG, "$action mislukt: ${error.code}")
            Result.failure(e)
        }
    }

    // Commands that need a speaker fail with a policy error when none is attached.
    private fun requireSpeaker(): SonosDiscoveredSpeaker =
        _state.value.speaker ?: throw policy("Geen actieve Sonos speaker")

    // Throws when the current index has no item.
    private fun currentItem(): SonosMediaItem =
        items.getOrNull(_state.value.currentIndex) ?: throw policy("Geen item geladen op Sonos speaker")

    // Raises the generation in the state and returns it, as the stamp for the writes that follow.
    private fun bumpGeneration(): Long {
        val next = _state.value.generation + 1
        _state.value = _state.value.copy(generation = next)
        return next
    }

    // confirmedIsPlaying keeps its default false, because the record does not hold it.
    private fun snapshotOf(record: RemoteSideEffectRecord) = SonosDisconnectSnapshot(
        speaker = record.speaker,
        items = record.items,
        currentIndex = record.currentIndex,
        positionMs = record.positionMs,
        playWhenReadyIntent = record.playWhenReadyIntent,
        mayHavePlayed = record.mayHavePlayed,
    )

    private fun publishUncertain() {
        _uncertainSpeakers.value = uncertainRemoteJournals().map { it.speaker }
    }

    private fun policy(message: String) = SonosTransportException(SonosTransportError.PolicyViolation(message))

    // Anything that is neither a transport nor a policy exception is reported as a network error.
    private fun toTransportError(e: Exception): SonosTransportError = when (e) {
        is SonosTransportException -> e.error
        is SonosEndpointPolicy.PolicyViolationException -> SonosTransportError.PolicyViolation(e.message ?: "Sonos opdracht geweigerd")
        else -> SonosTransportError.NetworkError("Sonos speaker onbereikbaar")
    }

    // The two states that count as a confirmed stop.
    private fun SonosTransportState.isStoppedOrPaused() =
        this == SonosTransportState.STOPPED || this == SonosTransportState.PAUSED_PLAYBACK

    private fun keyOf(speaker: SonosDiscoveredSpeaker) = SonosTrustStore.normalizeUdn(speaker.coordinatorUuid)

    private fun sameSpeaker(a: SonosDiscoveredSpeaker, b: SonosDiscoveredSpeaker) = keyOf(a) == keyOf(b)

    // Null when the URL cannot be parsed or has no host.
    private fun hostOf(url: String): String? = try {
        URI(url).host?.lowercase()
    } catch (e: Exception) {
        null
    }

    private companion object {
        const val TAG = "SonosEngine"
        /**
         * Added on both sides of the seek target in confirmSeekBounded.
         */
        const val SEEK_TOLERANCE_MS = 2_000L
        /**
         * Added to the poll interval when deciding that a stopped track reached its end.
         */
        const val END_TOLERANCE_MS = 3_000L
    }
}
