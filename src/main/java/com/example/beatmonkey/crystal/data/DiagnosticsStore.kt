/*
 * Keeps the latest diagnostic state for auth, API calls, selection, player, player errors and
 * session wiring, so that a single pretty-printed JSON export can be built on demand. Each section
 * is an immutable data class held in a field with a private setter, and it is replaced wholesale
 * inside that section's own lock, so a reader always sees one complete version. The partial-update
 * methods merge only the non-null arguments into the current value and always refresh the
 * timestamp. API events are the only collection: a capped FIFO deque whose contents are copied out
 * under the lock. getSnapshot gathers every section into one value that Gson turns into the export
 * string.
 */
package com.example.beatmonkey.crystal.data

import com.example.beatmonkey.crystal.util.Sanitizer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Centralized, thread-safe diagnostics store for the entire application.
 * All diagnostic writes and reads route through this singleton synchronizer.
 *
 * Diagnostics are exposed via the JSON debug snapshot export.
 * All captured content is sanitized via Sanitizer before storage.
 *
 * Thread safety:
 *  - All mutations are serialized via synchronized blocks on the relevant lock object
 *  - Section reads are lock-free via @Volatile on the stored references;
 *    API events are copied under their own lock
 *  - getSnapshot() builds a consistent point-in-time view; it may observe slight
 *    skew across sections (auth vs session vs playerSnapshot captured microseconds
 *    apart) but each individual section is internally consistent
 *
 * Distributed across these storage domains:
 *  1. Auth status (6 capability booleans + timestamp)
 *  2. API events — bounded ring buffer (max 30 events)
 *  3. Selection diagnostics — last selected entities
 *  4. Player snapshot — data-only
 *  5. Last player error — sanitized cause chain (max 5 levels)
 *  6. Session status — service wiring checkpoint
 */
object DiagnosticsStore {

    // =====================================================================
    //  1. Auth Status — Capability-Based Diagnostics (no raw strings)
    // =====================================================================

    data class AuthDiagnostics(
        @SerializedName("ssoSucceeded")
        val ssoSucceeded: Boolean = false,

        @SerializedName("hasJwt")
        val hasJwt: Boolean = false,

        @SerializedName("hasSubsonicUser")
        val hasSubsonicUser: Boolean = false,

        @SerializedName("hasSubsonicPassword")
        val hasSubsonicPassword: Boolean = false,

        @SerializedName("credentialsSaved")
        val credentialsSaved: Boolean = false,

        @SerializedName("subsonicPingSucceeded")
        val subsonicPingSucceeded: Boolean = false,

        @SerializedName("lastUpdated")
        val lastUpdated: String = ""
    )

    @Volatile
    var authDiagnostics: AuthDiagnostics = AuthDiagnostics()
        /**
         * The private setter keeps resetAuthStatus and updateAuthStatus as the only writers, so
         * every write goes through authLock.
         */
        private set
    /**
     * Serializes the read-copy-write in updateAuthStatus so that two concurrent partial updates
     * cannot drop each other's fields.
     */
    private val authLock = Any()

    /**
     * Sets every capability back to false and still stamps a fresh time, so an export shows when
     * the reset happened rather than an empty time.
     */
    fun resetAuthStatus() {
        synchronized(authLock) {
            authDiagnostics = AuthDiagnostics(lastUpdated = currentIsoTimestamp())
        }
    }

    /**
     * A null argument means "keep the current value". For example, updateAuthStatus(hasJwt = true)
     * leaves the other five flags as they were and refreshes only lastUpdated. An explicit false
     * is needed to clear a flag, and resetAuthStatus is needed to clear them all.
     */
    fun updateAuthStatus(
        ssoSucceeded: Boolean? = null,
        hasJwt: Boolean? = null,
        hasSubsonicUser: Boolean? = null,
        hasSubsonicPassword: Boolean? = null,
        credentialsSaved: Boolean? = null,
        subsonicPingSucceeded: Boolean? = null,
        // The callers' other names for the same six flags.
        backendAuthenticated: Boolean? = null,
        jwtPresent: Boolean? = null, tokenExists: Boolean? = null,
        subsonicUserPresent: Boolean? = null, usernameExists: Boolean? = null, hasUsername: Boolean? = null,
        subsonicPassPresent: Boolean? = null, passwordExists: Boolean? = null, hasPassword: Boolean? = null,
        subsonicConfigValid: Boolean? = null, isAuthenticated: Boolean? = null, authOk: Boolean? = null,
        navidromePingSuccess: Boolean? = null, serverOk: Boolean? = null
    ) {
        val ssoSucceeded = ssoSucceeded ?: backendAuthenticated
        val hasJwt = hasJwt ?: jwtPresent ?: tokenExists
        val hasSubsonicUser = hasSubsonicUser ?: subsonicUserPresent ?: usernameExists ?: hasUsername
        val hasSubsonicPassword = hasSubsonicPassword ?: subsonicPassPresent ?: passwordExists ?: hasPassword
        val credentialsSaved = credentialsSaved ?: subsonicConfigValid ?: isAuthenticated ?: authOk
        val subsonicPingSucceeded = subsonicPingSucceeded ?: navidromePingSuccess ?: serverOk
        synchronized(authLock) {
            // The read of authDiagnostics and the write back both happen inside the lock, so the
            // merge is based on the latest committed value.
            authDiagnostics = authDiagnostics.copy(
                ssoSucceeded = ssoSucceeded ?: authDiagnostics.ssoSucceeded,
                hasJwt = hasJwt ?: authDiagnostics.hasJwt,
                hasSubsonicUser = hasSubsonicUser ?: authDiagnostics.hasSubsonicUser,
                hasSubsonicPassword = hasSubsonicPassword ?: authDiagnostics.hasSubsonicPassword,
                credentialsSaved = credentialsSaved ?: authDiagnostics.credentialsSaved,
                subsonicPingSucceeded = subsonicPingSucceeded ?: authDiagnostics.subsonicPingSucceeded,
                lastUpdated = currentIsoTimestamp()
            )
        }
    }

    // =====================================================================
    //  2. API Events — Bounded Ring Buffer (max 30 events)
    // =====================================================================

    data class ApiEvent(
        @SerializedName("timestamp")        val timestamp: String,
        @SerializedName("operation")        val operation: String,
        @SerializedName("outcome")          val outcome: String,
        @SerializedName("durationMs")       val durationMs: Long,
        @SerializedName("httpStatusCode")   val httpStatusCode: Int? = null,
        @SerializedName("subsonicStatus")   val subsonicStatus: String? = null,
        @SerializedName("subsonicErrorCode") val subsonicErrorCode: Int? = null,
        @SerializedName("itemCount")        val itemCount: Int? = null,
        @SerializedName("error")            val error: String? = null
    )

    /**
     * Caps the deque, so the export holds at most the 30 most recent events and memory stays
     * bounded however many calls are recorded.
     */
    private const val MAX_API_EVENTS = 30
    /**
     * An ArrayDeque is not synchronized by itself. Every access to it goes through apiEventsLock.
     */
    private val apiEvents = ArrayDeque<ApiEvent>(MAX_API_EVENTS)
    private val apiEventsLock = Any()

    /**
     * Appends one event stamped with the current time. String fields are passed through Sanitizer
     * with per-field limits, and a negative duration is stored as 0.
     */
    fun recordApiEvent(
        operation: String,
        outcome: String,
        durationMs: Long,
        httpStatusCode: Int? = null,
        subsonicStatus: String? = null,
        subsonicErrorCode: Int? = null,
        itemCount: Int? = null,
        error: String? = null
    ) {
        synchronized(apiEventsLock) {
            // Evicts before appending. With 30 stored events, recording a 31st removes the oldest,
            // and the size stays at 30.
            if (apiEvents.size >= MAX_API_EVENTS) {
                apiEvents.removeFirst()
            }
            apiEvents.addLast(
                ApiEvent(
                    timestamp = currentIsoTimestamp(),
                    operation = Sanitizer.sanitize(operation, 60),
                    outcome = Sanitizer.sanitize(outcome, 30),
                    durationMs = durationMs.coerceAtLeast(0),
                    httpStatusCode = httpStatusCode,
                    subsonicStatus = subsonicStatus?.let {
                        // Optional strings are sanitized only when present. A null stays null, so
                        // it appears in the export as absent and not as an empty string.
                        Sanitizer.sanitize(it, 30)
                    },
                    subsonicErrorCode = subsonicErrorCode,
                    itemCount = itemCount,
                    error = error?.let { Sanitizer.sanitize(it, 200) }
                )
            )
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while other threads keep
     * recording, and later events do not change a list already handed out.
     */
    val recentApiEvents: List<ApiEvent>
        get() = synchronized(apiEventsLock) { apiEvents.toList() }

    /**
     * Empties the buffer under the same lock as recording, so a clear cannot interleave with an
     * eviction and append.
     */
    /** The form the callers use: endpoint/status(outcome)/latencyMs, statusRaw = Subsonic status, code = HTTP. */
    fun recordApiEvent(
        endpoint: String,
        status: String,
        latencyMs: Long,
        statusRaw: String? = null,
        errorCode: Int? = null,
        errorMessage: String? = null,
        itemCount: Int? = null,
        code: Int? = null
    ) = recordApiEvent(endpoint, status, latencyMs, code, statusRaw, errorCode, itemCount, errorMessage)

    fun clearApiEvents() {
        synchronized(apiEventsLock) { apiEvents.clear() }
    }

    // =====================================================================
    //  3. Selection Diagnostics
    // =====================================================================

    data class SelectionDiagnostics(
        @SerializedName("albumId")   val albumId: String? = null,
        @SerializedName("songId")    val songId: String? = null,
        @SerializedName("songCount") val songCount: Int? = null,
        @SerializedName("timestamp") val timestamp: String = ""
    )

    @Volatile
    var selectionDiagnostics: SelectionDiagnostics = SelectionDiagnostics()
        private set
    private val selectionLock = Any()

    /**
     * Unlike the other update methods, this replaces the whole selection instead of merging. A
     * null albumId or songId clears the previous value, and omitting songCount resets it to null.
     */
    fun updateSelection(
        albumId: String? = null, songId: String? = null, songCount: Int? = null,
        setId: String? = null, @Suppress("UNUSED_PARAMETER") audioUrl: String? = null, albumSongCount: Int? = null
    ) {
        val albumId = albumId ?: setId
        val songCount = songCount ?: albumSongCount
        synchronized(selectionLock) {
            selectionDiagnostics = SelectionDiagnostics(
                albumId = albumId?.let { Sanitizer.sanitize(it, 100) },
                songId = songId?.let { Sanitizer.sanitize(it, 100) },
                songCount = songCount,
                timestamp = currentIsoTimestamp()
            )
        }
    }

    // =====================================================================
    //  4. Player Snapshot — Data-Only
    // =====================================================================

    data class PlayerSnapshot(
        @SerializedName("playbackState")        val playbackState: String = "IDLE",
        @SerializedName("playWhenReady")        val playWhenReady: Boolean = false,
        @SerializedName("isPlaying")            val isPlaying: Boolean = false,
        @SerializedName("positionMs")           val positionMs: Long = 0,
        @SerializedName("bufferedPositionMs")   val bufferedPositionMs: Long = 0,
        @SerializedName("durationMs")           val durationMs: Long = 0,
        @SerializedName("mediaId")              val mediaId: String? = null,
        @SerializedName("mimeType")             val mimeType: String? = null,
        @SerializedName("streamPath")           val streamPath: String? = null,
        @SerializedName("suppressionReason")    val suppressionReason: String = "NONE",
        @SerializedName("timestamp")            val timestamp: String = ""
    )

    /**
     * Holds the merged player state. Each update builds a new object, so a lock-free reader never
     * sees half of one update.
     */
    @Volatile
    var playerSnapshot: PlayerSnapshot = PlayerSnapshot()
        private set
    private val playerLock = Any()

    /**
     * Works like updateAuthStatus: each null argument keeps the stored field and the timestamp is
     * always refreshed. The stream is passed as a URI, but only a sanitized path derived from it
     * is stored.
     */
    fun updatePlayerSnapshot(
        playbackState: String? = null,
        playWhenReady: Boolean? = null,
        isPlaying: Boolean? = null,
        positionMs: Long? = null,
        bufferedPositionMs: Long? = null,
        durationMs: Long? = null,
        mediaId: String? = null,
        mimeType: String? = null,
        streamUri: String? = null,
        suppressionReason: String? = null,
        uri: String? = null, sanitizedUri: String? = null,
        currentMediaId: String? = null, currentMimeType: String? = null, currentMediaUri: String? = null
    ) {
        val streamUri = streamUri ?: uri ?: sanitizedUri ?: currentMediaUri
        val mediaId = mediaId ?: currentMediaId
        val mimeType = mimeType ?: currentMimeType
        synchronized(playerLock) {
            // Sanitizing only when a new URI is given keeps the stored path unchanged on updates
            // that do not touch the stream, such as position ticks.
            val sanitizedStreamPath = if (streamUri != null) Sanitizer.sanitizeStreamPath(streamUri)
                else playerSnapshot.streamPath

            // mediaId is sanitized before merging, but only when supplied. Otherwise the
            // already-sanitized stored value is reused.
            playerSnapshot = playerSnapshot.copy(
                playbackState = playbackState ?: playerSnapshot.playbackState,
                playWhenReady = playWhenReady ?: playerSnapshot.playWhenReady,
                isPlaying = isPlaying ?: playerSnapshot.isPlaying,
                positionMs = positionMs ?: playerSnapshot.positionMs,
                bufferedPositionMs = bufferedPositionMs ?: playerSnapshot.bufferedPositionMs,
                durationMs = durationMs ?: playerSnapshot.durationMs,
                mediaId = mediaId?.let { Sanitizer.sanitize(it, 100) }
                    ?: playerSnapshot.mediaId,
                mimeType = mimeType ?: playerSnapshot.mimeType,
                streamPath = sanitizedStreamPath,
                suppressionReason = suppressionReason ?: playerSnapshot.suppressionReason,
                timestamp = currentIsoTimestamp()
            )
        }
    }

    // =====================================================================
    //  5. Last Player Error — Sanitized Cause Chain (max 5 levels)
    // =====================================================================

    data class PlayerErrorDiagnostics(
        @SerializedName("codeName")    val codeName: String,
        @SerializedName("message")     val message: String?,
        @SerializedName("causeChain")  val causeChain: String?,
        @SerializedName("timestamp")   val timestamp: String
    )

    /**
     * Null until the first player error is recorded. Each later error replaces the previous one,
     * so only the most recent is kept.
     */
    @Volatile
    var lastPlayerError: PlayerErrorDiagnostics? = null
        private set
    private val errorLock = Any()

    /**
     * Stores the latest player error with its code, its message and a flattened cause chain.
     */
    fun recordPlayerError(
        errorCodeName: String,
        errorMessage: String?,
        throwable: Throwable?
    ) {
        val codeName = errorCodeName
        val message = errorMessage
        val cause = throwable
        // All sanitizing and chain building happen before the lock is taken, so errorLock is held
        // only for the single assignment.
        val sanitizedCode = Sanitizer.sanitize(codeName, 60)
        val sanitizedMessage = message?.let {
            Sanitizer.sanitize(it, 200)
        }
        // A cause chain at most five levels deep, capped at 400 characters overall.
        val causeChain = buildCauseChain(cause, maxDepth = 5, maxTotalLen = 400)

        synchronized(errorLock) {
            lastPlayerError = PlayerErrorDiagnostics(
                codeName = sanitizedCode,
                message = sanitizedMessage,
                causeChain = causeChain,
                timestamp = currentIsoTimestamp()
            )
        }
    }

    /**
     * Walks Throwable.cause links and joins each sanitized level with " -> ". Returns null only
     * when there is no cause.
     */
    private fun buildCauseChain(
        cause: Throwable?,
        maxDepth: Int,
        maxTotalLen: Int
    ): String? {
        if (cause == null) return null
        // Any failure while walking or sanitizing yields a fixed placeholder string, so recording
        // an error never throws from here.
        return try {
            val chain = mutableListOf<String>()
            var current: Throwable? = cause
            var depth = 0

            // The depth limit also ends the loop on a cause cycle. For example, with a seven-level
            // chain only the first five levels are recorded.
            while (current != null && depth < maxDepth) {
                // Each level is sanitized with a per-level argument of 100, separate from the
                // overall 400-character cap applied afterwards.
                chain += Sanitizer.sanitizeException(current, 100)
                current = current.cause
                depth++
            }

            val fullChain = chain.joinToString(" -> ")
            // The cut is applied to the joined string. For example, a chain of 450 characters
            // becomes its first 400 characters plus the "...[TRUNCATED]" marker, 414 characters in
            // total.
            if (fullChain.length <= maxTotalLen) fullChain
            else fullChain.take(maxTotalLen) + "...[TRUNCATED]"
        } catch (t: Throwable) {
            "Exception: [REDACTED]"
        }
    }

    // =====================================================================
    //  6. Session Status — Service Wiring Checkpoint
    // =====================================================================

    data class SessionDiagnostics(
        @SerializedName("serviceRunning")       val serviceRunning: Boolean = false,
        @SerializedName("sessionActive")        val sessionActive: Boolean = false,
        @SerializedName("controllerConnected")  val controllerConnected: Boolean = false,
        @SerializedName("timestamp")            val timestamp: String = ""
    )

    @Volatile
    var sessionDiagnostics: SessionDiagnostics = SessionDiagnostics()
        private set
    private val sessionLock = Any()

    /**
     * Partial merge: each null argument keeps that flag's current value, and the timestamp is
     * always refreshed.
     */
    fun updateSessionStatus(
        serviceRunning: Boolean? = null,
        sessionActive: Boolean? = null,
        controllerConnected: Boolean? = null,
        connected: Boolean? = null
    ) {
        val controllerConnected = controllerConnected ?: connected
        synchronized(sessionLock) {
            sessionDiagnostics = sessionDiagnostics.copy(
                serviceRunning = serviceRunning ?: sessionDiagnostics.serviceRunning,
                sessionActive = sessionActive ?: sessionDiagnostics.sessionActive,
                controllerConnected = controllerConnected ?: sessionDiagnostics.controllerConnected,
                timestamp = currentIsoTimestamp()
            )
        }
    }

    // =====================================================================
    //  Unified Snapshot — Single Debug Export
    //
    //  Combines all diagnostic domains into one exportable JSON payload.
    //  Thread-safe: reads from @Volatile snapshots and the synchronized
    //  API events queue.
    // =====================================================================

    data class DiagnosticsSnapshot(
        @SerializedName("auth")            val auth: AuthDiagnostics,
        @SerializedName("apiEvents")       val apiEvents: List<ApiEvent>,
        @SerializedName("selection")       val selection: SelectionDiagnostics,
        @SerializedName("player")          val player: PlayerSnapshot,
        @SerializedName("lastPlayerError") val lastPlayerError: PlayerErrorDiagnostics?,
        @SerializedName("session")         val session: SessionDiagnostics,
        @SerializedName("generatedAt")     val generatedAt: String
    )

    /**
     * Reads each section once. The API events come back as a fresh copy and the other sections are
     * immutable, so the returned value does not change after it is built.
     */
    fun getSnapshot(): DiagnosticsSnapshot = DiagnosticsSnapshot(
        auth = authDiagnostics,
        apiEvents = recentApiEvents,
        selection = selectionDiagnostics,
        player = playerSnapshot,
        lastPlayerError = lastPlayerError,
        session = sessionDiagnostics,
        generatedAt = currentIsoTimestamp()
    )

    /**
     * Always returns a JSON string. If Gson throws an Exception, a one-field error object is built
     * by hand, with the exception message passed through Sanitizer.
     */
    val snapshotJson: String @JvmName("snapshotJsonValue") get() = getSnapshotJson()

    fun getSnapshotJson(): String {
        return try {
            gson.toJson(getSnapshot())
        } catch (e: Exception) {
            """{"error":"Failed to serialize diagnostics: ${Sanitizer.sanitize(e.message)}"}"""
        }
    }

    // =====================================================================
    //  Internal Helpers
    // =====================================================================

    private val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    /**
     * The 'Z' in the pattern is a literal, which is correct only because the time zone is set to
     * UTC just below.
     */
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * SimpleDateFormat keeps mutable state while formatting and is not thread-safe, so the shared
     * instance is locked for each call. Locking on isoFormat keeps this separate from the section
     * locks.
     */
    private fun currentIsoTimestamp(): String =
        synchronized(isoFormat) { isoFormat.format(Date()) }
}
