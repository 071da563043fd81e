/*
 * Owner-scoped store and sync engine for favourite track moments. Per owner it keeps the moments
 * last confirmed by the server and an outbox of local ADD/REMOVE intents (one per moment key, the
 * latest wins), both persisted as one JSON string through the store. The UI sees the server
 * moments with the outbox laid over them. Every owner switch starts a new generation; flush and
 * page sync stop and write nothing once the owner or generation they were started for is gone.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.Gson

class TrackMomentSyncEngine(
    ownerId: String?,
    private val store: TrackMomentPersistenceStore,
) {
    private data class OwnerState(
        val moments: MutableMap<String, TrackMomentSnapshot> = linkedMapOf(),
        val outbox: MutableMap<String, TrackMomentOutboxEntry> = linkedMapOf(),
    )

    private data class PersistedState(
        val owners: MutableMap<String, OwnerState> = linkedMapOf(),
        var nextSequence: Long = 1L,
    )

    private val gson = Gson()
    private val lock = Any()
    private val state: PersistedState = runCatching {
        store.readJson()?.let { gson.fromJson(it, PersistedState::class.java) }
    }.getOrNull() ?: PersistedState()

    @Volatile
    var activeOwnerId: String? = ownerId?.ifBlank { null }
        @JvmName("activeOwnerIdValue") get
        private set

    @Volatile
    var currentGeneration: Long = 0L
        private set

    fun getActiveOwnerId(): String? = activeOwnerId

    /** Makes [ownerId] the active owner and returns the new generation. */
    fun switchActiveAccount(ownerId: String?): Long = synchronized(lock) {
        activeOwnerId = ownerId?.ifBlank { null }
        ++currentGeneration
    }

    fun enqueueLocalIntent(ownerId: String, intent: TrackMomentIntent, snapshot: TrackMomentSnapshot) {
        val key = TrackMomentIdentity.resolveMomentKey(snapshot)
        synchronized(lock) {
            val entry = TrackMomentOutboxEntry(ownerId, key, intent, snapshot.copy(momentKey = key), state.nextSequence++)
            owner(ownerId).outbox[key] = entry
            persistLocked()
        }
    }

    fun getPendingOutboxForOwner(ownerId: String?): List<TrackMomentOutboxEntry> = synchronized(lock) {
        ownerId?.let { state.owners[it]?.outbox?.values?.sortedBy { e -> e.sequenceNumber } }.orEmpty()
    }

    fun getActiveUiMoments(): List<TrackMomentSnapshot> = synchronized(lock) {
        val owner = activeOwnerId?.let { state.owners[it] } ?: return emptyList()
        val merged = LinkedHashMap(owner.moments)
        owner.outbox.values.sortedBy { it.sequenceNumber }.forEach { entry ->
            if (entry.intent == TrackMomentIntent.REMOVE) merged.remove(entry.momentKey)
            else entry.snapshot?.let { merged[entry.momentKey] = it }
        }
        merged.values.toList()
    }

    fun getActiveUiMomentKeys(): Set<String> = getActiveUiMoments().mapNotNull { it.momentKey }.toSet()

    /** Sends the owner's outbox in order; stops at the first failure, which it returns. */
    suspend fun flushOutboxForOwner(ownerId: String, remoteApi: TrackMomentRemoteApi, expectedGeneration: Long): Result<Unit> {
        for (entry in getPendingOutboxForOwner(ownerId)) {
            if (!isCurrent(ownerId, expectedGeneration)) return Result.failure(staleError())
            val result: Result<TrackMomentSnapshot?> = if (entry.intent == TrackMomentIntent.REMOVE) {
                remoteApi.deleteMoment(ownerId, entry.momentKey).map { null }
            } else {
                remoteApi.upsertMoment(ownerId, entry.snapshot ?: continue)
            }
            val confirmed = result.getOrElse { return Result.failure(it) }
            synchronized(lock) {
                if (!isCurrent(ownerId, expectedGeneration)) return Result.failure(staleError())
                val owner = owner(ownerId)
                if (confirmed == null) owner.moments.remove(entry.momentKey)
                else owner.moments[entry.momentKey] = confirmed.copy(momentKey = entry.momentKey)
                // A newer intent for the same key, queued while the call ran, stays queued.
                if (owner.outbox[entry.momentKey]?.sequenceNumber == entry.sequenceNumber) owner.outbox.remove(entry.momentKey)
                persistLocked()
            }
        }
        return Result.success(Unit)
    }

    /** Fetches every page of the owner's server moments and replaces the confirmed set with them. */
    suspend fun syncAllServerPagesForOwner(ownerId: String, expectedGeneration: Long, remoteApi: TrackMomentRemoteApi): Result<Unit> {
        val fetched = LinkedHashMap<String, TrackMomentSnapshot>()
        var offset = 0
        while (true) {
            if (!isCurrent(ownerId, expectedGeneration)) return Result.failure(staleError())
            val page = remoteApi.fetchMomentsPage(ownerId, PAGE_SIZE, offset).getOrElse { return Result.failure(it) }
            page.items.forEach { fetched[TrackMomentIdentity.resolveMomentKey(it)] = it }
            offset += page.items.size
            if (page.items.isEmpty() || offset >= page.total) break
        }
        synchronized(lock) {
            if (!isCurrent(ownerId, expectedGeneration)) return Result.failure(staleError())
            owner(ownerId).moments.apply { clear(); fetched.forEach { (key, moment) -> put(key, moment.copy(momentKey = key)) } }
            persistLocked()
        }
        return Result.success(Unit)
    }

    private fun isCurrent(ownerId: String, generation: Long) = activeOwnerId == ownerId && currentGeneration == generation

    private fun staleError() = IllegalStateException("Track moment owner or generation changed")

    private fun owner(ownerId: String): OwnerState = state.owners.getOrPut(ownerId) { OwnerState() }

    private fun persistLocked() = store.writeJson(gson.toJson(state))

    companion object {
        private const val PAGE_SIZE = 200
    }
}
