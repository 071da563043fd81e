/*
 * Keeps a crash-safe journal of Sonos coordinators whose remote playback side effects are not yet
 * confirmed stopped or paused, so that after a restart they can be recovered as UNCERTAIN. Each
 * mutation validates its input, builds a new snapshot and serializes it as key=value lines closed
 * by a SHA-256 line. It then commits the snapshot by temp-file write, fsync, atomic rename and
 * directory fsync, and only after that changes memory. A process-wide registry plus an OS lock on
 * a sibling .lock file allow one active store per path. The first storage, ownership or validation
 * fault is latched, promotes every entry to UNCERTAIN and blocks all later writes.
 */
package com.example.beatmonkey.crystal.sonos

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.Locale

/**
 * Write-ahead journal voor Sonos-speakers waarvan de remote cleanup nog niet bevestigd is.
 * Bij elke opslag- of eigenaarsfout blijft de store fail-closed staan.
 */
class SonosWriteAheadJournalStore(
    private val journalFile: File,
    private val fileSystem: JournalFileSystem = PosixAtomicJournalFileSystem,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) : Closeable {

    companion object {
        private const val KEY_COUNT = "count"
        private const val KEY_SEQ = "seq"
        private const val KEY_SHA256 = "sha256"
        private const val KEY_UPDATED_AT_MS = "updated_at_ms"
        /**
         * Both headers are accepted on read. The serializer writes V2 only when some entry carries
         * LATE_WRITE_UNRESOLVED and V1 otherwise. Any other header that starts with MAGIC_PREFIX
         * is reported as UNSUPPORTED_VERSION rather than as a corrupt header.
         */
        const val MAGIC_PREFIX: String = "SONOS_WAL_V"
        const val MAGIC_HEADER_V1: String = "SONOS_WAL_V1"
        const val MAGIC_HEADER_V2: String = "SONOS_WAL_V2"
        /**
         * Sticky marker kept in lastErrorCode while a late remote write may still land. It matches
         * ERROR_CODE_REGEX, survives every upsert and hydration merge, and blocks the stop-proof
         * removal. It is set back to null only by clearPendingWriteMarker.
         */
        const val LATE_WRITE_UNRESOLVED: String = "LATE_WRITE_UNRESOLVED"
        const val TEMP_SUFFIX = ".tmp"
        /**
         * 256 * 1024 = 262144 bytes. The limit is enforced by the file-system read and again by
         * the parser, and an oversized file latches CORRUPTED_OVERSIZED.
         */
        const val MAX_JOURNAL_BYTES = 256 * 1024
        /**
         * Upper bound on distinct coordinator keys: upsert refuses a 65th new key, and the parser
         * refuses a declared count above 64.
         */
        const val MAX_ENTRIES = 64

        /**
         * Error codes are 1 to 64 characters of upper-case letters, digits and underscores;
         * "TIMEOUT_2" matches, "net-err" does not.
         */
        private val ERROR_CODE_REGEX = Regex("^[A-Z0-9_]{1,64}$")
        /**
         * Applied after stripping any uuid prefix and trimming. It allows letters, digits,
         * underscore, colon, hyphen and dot, from 3 to 96 characters.
         */
        private val UDN_SAFE_REGEX = Regex("^[A-Za-z0-9_:\\-.]{3,96}$")
        /**
         * Applied to the trimmed deviceId: 2 to 64 letters, digits, underscores or hyphens.
         */
        private val DEVICE_ID_SAFE_REGEX = Regex("^[A-Za-z0-9_\\-]{2,64}$")

        private val FORBIDDEN_SECRET_PATTERNS = listOf(
            "http://",
            "https://",
            "x-rincon-mp3radio://",
            "x-sonosapi",
            "://",
            "?u=",
            "&u=",
            "?t=",
            "&t=",
            "?s=",
            "&s=",
            "token=",
            "password=",
            "secret=",
            "apikey=",
            "api_key=",
            "jwt=",
            "bearer ",
            "streamurl",
        )

        /**
         * Two File objects that name the same journal through a relative path, "..", or a symlink
         * get the same key here, and that key is what the owner registry compares. If
         * canonicalization throws, the absolute normalized path is used, which does not resolve
         * symlinks.
         */
        internal fun canonicalPathKey(file: File): String = try {
            file.canonicalFile.toPath().normalize().toString()
        } catch (ignored: Exception) {
            file.absoluteFile.toPath().normalize().toString()
        }

        /**
         * A bare relative name such as "wal" has no parentFile, so the absolute form supplies the
         * working directory. Null results only when even that has no parent.
         */
        internal fun resolveParentDirectoryOrNull(file: File): File? =
            file.parentFile ?: file.absoluteFile.parentFile

        /**
         * Produces the map key for a coordinator: the prefix is removed by stripUuidPrefix, then
         * the value is trimmed and upper-cased with Locale.US, so lower-case and upper-case
         * spellings of one UDN hit the same entry. A blank input yields "".
         */
        fun normalizeSpeakerKey(rawUuidOrUdn: String): String =
            SonosTopologySnapshot.stripUuidPrefix(rawUuidOrUdn).trim().uppercase(Locale.US)

        /**
         * Returns a copy with every text field trimmed and uuid prefixes stripped, so stored
         * entries do not depend on how discovery spelled them. It does not validate; upsert runs
         * validateSpeakerAndFields on the raw speaker first.
         */
        fun normalizeSpeaker(speaker: SonosDiscoveredSpeaker): SonosDiscoveredSpeaker {
            val uuid = SonosTopologySnapshot.stripUuidPrefix(speaker.uuid).trim()
            val coordinatorUuid = SonosTopologySnapshot.stripUuidPrefix(speaker.coordinatorUuid).trim()
            val hostIp = speaker.hostIp.trim()
            val coordinatorIp = speaker.coordinatorIp.trim()
            // A null or blank deviceId is replaced by whatever extractDeviceIdFromRincon derives
            // from the stripped uuid.
            val deviceId = speaker.deviceId?.trim()?.takeIf { it.isNotEmpty() }
                ?: SonosTopologySnapshot.extractDeviceIdFromRincon(uuid)
            return speaker.copy(
                uuid = uuid,
                roomName = speaker.roomName.trim(),
                modelName = speaker.modelName.trim(),
                hostIp = hostIp,
                coordinatorUuid = coordinatorUuid,
                coordinatorIp = coordinatorIp,
                coordinatorRoomName = speaker.coordinatorRoomName.trim(),
                softwareVersion = speaker.softwareVersion.trim(),
                deviceId = deviceId,
            )
        }

        /**
         * Trims and upper-cases first, so " timeout " becomes "TIMEOUT". Null, blank, or anything
         * failing ERROR_CODE_REGEX ("net-err", or a 65-character code) yields null instead of a
         * fault.
         */
        fun sanitizeErrorCode(rawCode: String?): String? {
            if (rawCode == null) return null
            val normalized = rawCode.trim().uppercase(Locale.US)
            if (normalized.isEmpty()) return null
            return if (ERROR_CODE_REGEX.matches(normalized)) normalized else null
        }

        /**
         * Returns the first problem found, or null when the speaker may be written. Checks run in
         * a fixed order, so a value with both a newline and a URI reports the control-character
         * fault. It runs before every write and on each parsed entry, so disk and memory obey the
         * same rules.
         */
        internal fun validateSpeakerAndFields(
            speaker: SonosDiscoveredSpeaker,
            engineGeneration: Long,
            lastErrorCode: String?,
        ): SonosJournalStorageFault? {
            if (engineGeneration < 0L) {
                return SonosJournalStorageFault(
                    reason = FaultReason.INVALID_SPEAKER_FIELD,
                    message = "engineGeneration mag niet negatief zijn ($engineGeneration)",
                )
            }
            // deviceId and lastErrorCode map null to "", and the empty string passes both the
            // control-character and the forbidden-pattern checks.
            val fieldPairs = listOf(
                "uuid" to speaker.uuid,
                "roomName" to speaker.roomName,
                "modelName" to speaker.modelName,
                "hostIp" to speaker.hostIp,
                "coordinatorUuid" to speaker.coordinatorUuid,
                "coordinatorIp" to speaker.coordinatorIp,
                "coordinatorRoomName" to speaker.coordinatorRoomName,
                "softwareVersion" to speaker.softwareVersion,
                "deviceId" to (speaker.deviceId ?: ""),
                "lastErrorCode" to (lastErrorCode ?: ""),
            )
            for ((name, value) in fieldPairs) {
                // NUL, CR and LF are refused in every field because the journal format holds one
                // key=value pair per line.
                if (value.any { it == '\u0000' || it == '\r' || it == '\n' }) {
                    return SonosJournalStorageFault(
                        reason = FaultReason.INVALID_SPEAKER_FIELD,
                        message = "Veld '$name' bevat verboden control-karakters",
                    )
                }
                if (containsForbiddenSecretOrUri(value)) {
                    return SonosJournalStorageFault(
                        reason = FaultReason.SECRET_OR_URI_FORBIDDEN,
                        message = "Veld '$name' bevat verboden URI, stream of token patroon",
                    )
                }
            }
            // The UDN regex is applied to the prefix-stripped, trimmed form, so a leading uuid
            // prefix and surrounding spaces are tolerated here.
            val normalizedUuid = SonosTopologySnapshot.stripUuidPrefix(speaker.uuid).trim()
            val normalizedCoordinatorUuid = SonosTopologySnapshot.stripUuidPrefix(speaker.coordinatorUuid).trim()
            if (normalizedUuid.isEmpty() || !UDN_SAFE_REGEX.matches(normalizedUuid)) {
                return SonosJournalStorageFault(
                    reason = FaultReason.INVALID_SPEAKER_FIELD,
                    message = "Ongeldige speaker.uuid in Sonos WAL",
                )
            }
            if (normalizedCoordinatorUuid.isEmpty() || !UDN_SAFE_REGEX.matches(normalizedCoordinatorUuid)) {
                return SonosJournalStorageFault(
                    reason = FaultReason.INVALID_SPEAKER_FIELD,
                    message = "Ongeldige speaker.coordinatorUuid in Sonos WAL",
                )
            }
            // Both addresses must satisfy SonosEndpointPolicy.requireManualLocalIpv4. Its
            // violation message is copied into the fault, and the exception is kept as the cause.
            try {
                SonosEndpointPolicy.requireManualLocalIpv4(speaker.hostIp)
                SonosEndpointPolicy.requireManualLocalIpv4(speaker.coordinatorIp)
            } catch (exc: SonosEndpointPolicy.PolicyViolationException) {
                return SonosJournalStorageFault(
                    reason = FaultReason.INVALID_SPEAKER_FIELD,
                    message = "Ongeldig lokaal Sonos IPv4-adres: ${exc.message}",
                    cause = exc,
                )
            }
            // sslPort must be 1..65535, groupMemberCount 1..64, and swGen, when present, 1..10; a
            // groupMemberCount of 0, for example, is refused.
            if (speaker.sslPort !in 1..65535) {
                return SonosJournalStorageFault(
                    reason = FaultReason.INVALID_SPEAKER_FIELD,
                    message = "Ongeldige speaker.sslPort: ${speaker.sslPort}",
                )
            }
            if (speaker.groupMemberCount !in 1..64) {
                return SonosJournalStorageFault(
                    reason = FaultReason.INVALID_SPEAKER_FIELD,
                    message = "Ongeldige speaker.groupMemberCount: ${speaker.groupMemberCount}",
                )
            }
            if (speaker.swGen != null && speaker.swGen !in 1..10) {
                return SonosJournalStorageFault(
                    reason = FaultReason.INVALID_SPEAKER_FIELD,
                    message = "Ongeldige speaker.swGen: ${speaker.swGen}",
                )
            }
            // A blank deviceId counts as absent, matching normalizeSpeaker, which later fills it
            // from the uuid.
            val deviceId = speaker.deviceId?.trim()?.takeIf { it.isNotEmpty() }
            if (deviceId != null && !DEVICE_ID_SAFE_REGEX.matches(deviceId)) {
                return SonosJournalStorageFault(
                    reason = FaultReason.INVALID_SPEAKER_FIELD,
                    message = "Ongeldige speaker.deviceId in Sonos WAL",
                )
            }
            // Unlike sanitizeErrorCode, this check does not trim or upper-case, so "timeout" is
            // rejected here and latches via upsert. recordFromEngineSideEffect sanitizes before it
            // gets here; markUncertain passes the code through as given.
            if (lastErrorCode != null && lastErrorCode.isNotEmpty() && !ERROR_CODE_REGEX.matches(lastErrorCode)) {
                return SonosJournalStorageFault(
                    reason = FaultReason.INVALID_SPEAKER_FIELD,
                    message = "Ongeldige lastErrorCode in Sonos WAL",
                )
            }
            return null
        }

        /**
         * Returns true, case-insensitively, for any '?' or any FORBIDDEN_SECRET_PATTERNS
         * substring; the empty string is always allowed. A room name like "Kitchen?" is therefore
         * refused as SECRET_OR_URI_FORBIDDEN.
         */
        internal fun containsForbiddenSecretOrUri(value: String): Boolean {
            if (value.isEmpty()) return false
            val lowered = value.lowercase(Locale.US)
            if (lowered.contains('?')) return true
            return FORBIDDEN_SECRET_PATTERNS.any { lowered.contains(it) }
        }

        // -----------------------------------------------------------------------
        // Serialisatie / deserialisatie (deterministisch, newline-veilig)
        // -----------------------------------------------------------------------

        internal fun serializeSnapshot(
            sequence: Long,
            updatedAtMs: Long,
            entries: List<SonosWalJournalEntry>,
        ): ByteArray {
            // Writes in a fixed order: header, seq, updated_at_ms, count, then 22 lines per entry
            // prefixed "entry.<index>.", then the checksum line. Equal inputs therefore always
            // give equal bytes; two entries produce 4 + 44 + 1 = 49 lines. Only string fields go
            // through encodeField. cleanupStatus and hydratedFromActiveOrPending are never
            // written.
            val sb = StringBuilder(512)
            val hasLateWriteMarker = entries.any { it.lastErrorCode == LATE_WRITE_UNRESOLVED }
            sb.append(if (hasLateWriteMarker) MAGIC_HEADER_V2 else MAGIC_HEADER_V1).append('\n')
            sb.append("seq=").append(sequence).append('\n')
            sb.append("updated_at_ms=").append(updatedAtMs).append('\n')
            sb.append("count=").append(entries.size).append('\n')
            entries.forEachIndexed { index, entry ->
                val fields = entry.speaker
                val prefix = "entry.$index."
                sb.append(prefix).append("coordinator_key=").append(encodeField(entry.coordinatorKey)).append('\n')
                sb.append(prefix).append("journal_id=").append(entry.journalId).append('\n')
                sb.append(prefix).append("engine_generation=").append(entry.engineGeneration).append('\n')
                sb.append(prefix).append("persisted_status=").append(entry.persistedStatusOnDisk.name).append('\n')
                sb.append(prefix).append("may_have_mutated_uri=").append(entry.mayHaveMutatedUri).append('\n')
                sb.append(prefix).append("may_have_played=").append(entry.mayHavePlayed).append('\n')
                sb.append(prefix).append("cleanup_attempted_on_cancel=").append(entry.cleanupAttemptedOnCancel).append('\n')
                sb.append(prefix).append("last_error_code=").append(encodeField(entry.lastErrorCode ?: "")).append('\n')
                sb.append(prefix).append("recorded_at_ms=").append(entry.recordedAtMs).append('\n')
                sb.append(prefix).append("updated_at_ms=").append(entry.updatedAtMs).append('\n')
                sb.append(prefix).append("speaker.uuid=").append(encodeField(fields.uuid)).append('\n')
                sb.append(prefix).append("speaker.room_name=").append(encodeField(fields.roomName)).append('\n')
                sb.append(prefix).append("speaker.model_name=").append(encodeField(fields.modelName)).append('\n')
                sb.append(prefix).append("speaker.host_ip=").append(encodeField(fields.hostIp)).append('\n')
                sb.append(prefix).append("speaker.ssl_port=").append(fields.sslPort).append('\n')
                sb.append(prefix).append("speaker.coordinator_uuid=").append(encodeField(fields.coordinatorUuid)).append('\n')
                sb.append(prefix).append("speaker.coordinator_ip=").append(encodeField(fields.coordinatorIp)).append('\n')
                sb.append(prefix).append("speaker.coordinator_room_name=").append(encodeField(fields.coordinatorRoomName)).append('\n')
                sb.append(prefix).append("speaker.group_member_count=").append(fields.groupMemberCount).append('\n')
                // A null swGen is written as an empty value, which the parser reads back as null.
                sb.append(prefix).append("speaker.sw_gen=").append(fields.swGen?.toString().orEmpty()).append('\n')
                sb.append(prefix).append("speaker.software_version=").append(encodeField(fields.softwareVersion)).append('\n')
                sb.append(prefix).append("speaker.device_id=").append(encodeField(fields.deviceId ?: "")).append('\n')
            }
            // The checksum covers every byte before the sha256 line, including the newline after
            // the last entry line. parseAndHydrateBytes recomputes it over exactly that span.
            val body = sb.toString()
            val checksum = sha256Hex(body.toByteArray(StandardCharsets.UTF_8))
            sb.append(KEY_SHA256).append('=').append(checksum).append('\n')
            return sb.toString().toByteArray(StandardCharsets.UTF_8)
        }

        /**
         * Escapes backslash, LF, CR and '=' with a backslash, so a=b\c becomes a\=b\\c;
         * decodeField reverses this exactly.
         */
        private fun encodeField(value: String): String {
            if (value.isEmpty()) return ""
            val out = StringBuilder(value.length + 8)
            for (ch in value) {
                when (ch) {
                    '\\' -> out.append("\\\\")
                    '\n' -> out.append("\\n")
                    '\r' -> out.append("\\r")
                    '=' -> out.append("\\=")
                    else -> out.append(ch)
                }
            }
            return out.toString()
        }

        /**
         * Returns null for a trailing lone backslash or for any escape other than \\, \n, \r and
         * \=, and the parser reports that as a malformed record.
         */
        private fun decodeField(raw: String): String? {
            if (raw.isEmpty()) return ""
            val out = StringBuilder(raw.length)
            var index = 0
            while (index < raw.length) {
                val ch = raw[index]
                if (ch == '\\') {
                    if (index + 1 >= raw.length) return null
                    when (raw[index + 1]) {
                        '\\' -> out.append('\\')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        '=' -> out.append('=')
                        else -> return null
                    }
                    index += 2
                } else {
                    out.append(ch)
                    index += 1
                }
            }
            return out.toString()
        }

        /**
         * Skips the character after each backslash, so an escaped \= is not taken as the
         * separator. Returns -1 when no unescaped '=' exists; for entry.0.speaker.room_name=A\=B
         * it returns the index of the first '='.
         */
        private fun findUnescapedEquals(line: String): Int {
            var index = 0
            while (index < line.length) {
                val ch = line[index]
                if (ch == '\\') {
                    index += 2
                    continue
                }
                if (ch == '=') return index
                index += 1
            }
            return -1
        }

        /**
         * Only the exact lower-case strings are accepted. "True", " true" or a missing value give
         * null, which the parser treats as a missing field.
         */
        private fun parseStrictBoolean(raw: String?): Boolean? = when (raw) {
            "true" -> true
            "false" -> false
            else -> null
        }

        /**
         * Formats each digest byte as two lower-case hex digits, high nibble first. Byte 0xAB
         * (value 171) yields "ab", so the result is always 64 characters.
         */
        internal fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            val hex = CharArray(digest.size * 2)
            digest.forEachIndexed { index, byte ->
                val value = byte.toInt() and 0xFF
                hex[index * 2] = "0123456789abcdef"[value ushr 4]
                hex[index * 2 + 1] = "0123456789abcdef"[value and 0x0F]
            }
            return String(hex)
        }
    }

    // Reasons carried by a latched fault or by a rejection. Parsing produces the CORRUPTED_*,
    // UNSUPPORTED_VERSION and CHECKSUM_MISMATCH values, file-system steps produce IO_*, and the
    // removal gates produce UNCONFIRMED_DELETE_REJECTED.
    enum class FaultReason {
        CORRUPTED_EMPTY_OR_TRUNCATED,
        CORRUPTED_OVERSIZED,
        CORRUPTED_HEADER,
        UNSUPPORTED_VERSION,
        CHECKSUM_MISMATCH,
        CORRUPTED_MALFORMED_RECORD,
        INVALID_SPEAKER_FIELD,
        SECRET_OR_URI_FORBIDDEN,
        IO_READ_FAILURE,
        IO_WRITE_FAILURE,
        IO_FSYNC_FAILURE,
        IO_ATOMIC_REPLACE_FAILURE,
        UNCONFIRMED_DELETE_REJECTED,
        SINGLE_OWNER_CONFLICT,
    }

    // Only these two states are ever written to disk; a confirmed stopped or paused speaker is
    // removed rather than stored.
    enum class PersistedCleanupStatus {
        ACTIVE_OR_PENDING,
        UNCERTAIN;

        companion object {
            /**
             * Trims before matching, but the names are case-sensitive. Any other text gives null,
             * which fails hydration as a malformed record.
             */
            fun fromWire(raw: String): PersistedCleanupStatus? = when (raw.trim()) {
                "ACTIVE_OR_PENDING" -> ACTIVE_OR_PENDING
                "UNCERTAIN" -> UNCERTAIN
                else -> null
            }
        }
    }

    data class SonosJournalStorageFault(
        val reason: FaultReason,
        val message: String,
        val cause: Throwable? = null,
    )

    // Lets a fault travel as an IOException whose message starts with the reason name and whose
    // cause is the fault's cause.
    class SonosJournalStorageException(
        val fault: SonosJournalStorageFault,
    ) : IOException("${fault.reason}: ${fault.message}", fault.cause)

    // FailedClosed extends StoreResult<Nothing>. Together with the out variance, this lets one
    // fault value be returned from any method regardless of its success type.
    sealed class StoreResult<out T> {
        data class Success<T>(val value: T) : StoreResult<T>()

        data class FailedClosed(val fault: SonosJournalStorageFault) : StoreResult<Nothing>()

        val isSuccess: Boolean
            get() = this is Success

        val isFailedClosed: Boolean
            get() = this is FailedClosed

        fun getOrNull(): T? = (this as? Success)?.value

        fun faultOrNull(): SonosJournalStorageFault? = (this as? FailedClosed)?.fault

        /**
         * For FailedClosed this throws a SonosJournalStorageException wrapping the fault; toResult
         * gives the same exception inside Result.failure instead of throwing.
         */
        @Throws(SonosJournalStorageException::class)
        fun getOrThrow(): T = when (this) {
            is Success -> value
            is FailedClosed -> throw SonosJournalStorageException(fault)
        }

        fun toResult(): Result<T> = when (this) {
            is Success -> Result.success(value)
            is FailedClosed -> Result.failure(SonosJournalStorageException(fault))
        }
    }

    // remainingEntries is a copy of the in-memory entries after the operation, in insertion order.
    // removed is false when no entry existed for the key.
    data class DeleteConfirmationOutcome(
        val coordinatorKey: String,
        val removed: Boolean,
        val remainingEntries: List<SonosWalJournalEntry>,
    )

    /**
     * Bewijs van een remote transportstatus: alleen STOPPED of PAUSED_PLAYBACK
     * ([isConfirmedStoppedOrPaused]) staat verwijdering uit de WAL toe.
     */
    data class ConfirmedRemoteStopProof(
        val confirmedTransportState: SonosTransportState,
        val confirmedAtMs: Long = 0L,
    ) {
        /**
         * Any other transport state makes the removal gate reject the request and promote the
         * entry to UNCERTAIN; confirmedAtMs is not consulted here.
         */
        val isConfirmedStoppedOrPaused: Boolean
            get() = confirmedTransportState == SonosTransportState.STOPPED ||
                confirmedTransportState == SonosTransportState.PAUSED_PLAYBACK
    }

    // One journal row per coordinator key. persistedStatusOnDisk is what gets serialized, while
    // cleanupStatus is the in-memory status handed to the engine. After hydration, cleanupStatus
    // is always UNCERTAIN, and hydratedFromActiveOrPending records that the file still said
    // ACTIVE_OR_PENDING.
    data class SonosWalJournalEntry(
        val coordinatorKey: String,
        val journalId: Long,
        val engineGeneration: Long,
        val speaker: SonosDiscoveredSpeaker,
        val persistedStatusOnDisk: PersistedCleanupStatus,
        val cleanupStatus: SonosPlaybackEngine.RemoteCleanupStatus,
        val mayHaveMutatedUri: Boolean,
        val mayHavePlayed: Boolean,
        val cleanupAttemptedOnCancel: Boolean,
        val hydratedFromActiveOrPending: Boolean,
        val lastErrorCode: String?,
        val recordedAtMs: Long,
        val updatedAtMs: Long,
    ) {
        /**
         * Builds the engine record positionally, so the argument order must match
         * RemoteSideEffectRecord's constructor. A stored error code becomes a NetworkError whose
         * message contains the code. The last argument is true only while the entry carries
         * LATE_WRITE_UNRESOLVED.
         */
        fun toHydratedEngineRecord(): SonosPlaybackEngine.RemoteSideEffectRecord =
            SonosPlaybackEngine.RemoteSideEffectRecord(
                journalId,
                engineGeneration,
                speaker,
                emptyList<SonosMediaItem>(),
                -1,
                0L,
                false,
                mayHaveMutatedUri,
                mayHavePlayed,
                cleanupStatus,
                lastErrorCode?.let { SonosTransportError.NetworkError("Hersteld uit crash-journal ($it)") },
                cleanupAttemptedOnCancel,
                lastErrorCode == LATE_WRITE_UNRESOLVED,
            )
    }

    // Boundary around every disk operation the store performs. All methods except deleteBestEffort
    // may throw, and persistSnapshotAtomicallyLocked maps each exception type to a fault reason.
    interface JournalFileSystem {
        @Throws(IOException::class)
        fun exists(file: File): Boolean

        @Throws(IOException::class)
        fun readBytes(file: File, maxBytes: Int): ByteArray

        @Throws(IOException::class)
        fun writeAndFsyncTempFile(tempFile: File, bytes: ByteArray)

        @Throws(IOException::class)
        fun atomicReplace(tempFile: File, targetFile: File)

        @Throws(IOException::class)
        fun fsyncDirectory(directory: File)

        fun deleteBestEffort(file: File): Boolean
    }

    // Open so that DirectoryFsyncFailedIOException is caught by the same handler, which makes a
    // directory fsync failure latch IO_FSYNC_FAILURE.
    open class FsyncFailedIOException(message: String, cause: Throwable? = null) : IOException(message, cause)

    class DirectoryFsyncFailedIOException(message: String, cause: Throwable? = null) :
        FsyncFailedIOException(message, cause)

    class AtomicReplaceFailedIOException(message: String, cause: Throwable? = null) : IOException(message, cause)

    // Thrown by readBytes when the size limit is exceeded; loadAndHydrate turns it into
    // CORRUPTED_OVERSIZED instead of IO_READ_FAILURE.
    class OversizedJournalException(message: String) : IOException(message)

    // Each durability step is a constructor lambda, so fsync, the move and the directory fsync can
    // be replaced separately. The defaults call FileDescriptor.sync, an atomic replacing
    // Files.move, and FileChannel.force on the opened directory.
    open class PosixAtomicJournalFileSystem(
        private val tempFsyncer: (FileOutputStream) -> Unit = { fos -> fos.fd.sync() },
        private val atomicMover: (Path, Path) -> Unit = { src, dst ->
            Files.move(src, dst, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        },
        private val directoryFsyncer: (Path) -> Unit = { dirPath ->
            FileChannel.open(dirPath, StandardOpenOption.READ).use { it.force(true) }
        },
    ) : JournalFileSystem {

        // Standaardinstantie met echte fsync en atomische move.
        companion object : PosixAtomicJournalFileSystem()

        @Throws(IOException::class)
        override fun exists(file: File): Boolean = try {
            /**
             * Reads attributes without following links, so a symlink counts as existing even when
             * its target is gone. Only NoSuchFileException means absent; other IO errors propagate
             * to the caller.
             */
            Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            true
        } catch (ignored: NoSuchFileException) {
            false
        }

        @Throws(IOException::class)
        override fun readBytes(file: File, maxBytes: Int): ByteArray {
            // File.isFile follows links, and a directory or special file is refused before any
            // bytes are read.
            if (!file.isFile) {
                throw IOException("Journal pad is geen regulier bestand: ${file.name}")
            }
            // The length is checked before reading so an over-limit file is not loaded. The read
            // size is checked again because the file can change between the two calls.
            val length = file.length()
            if (length > maxBytes) {
                throw OversizedJournalException("Journal bestand overschrijdt maximum ($length > $maxBytes bytes)")
            }
            val bytes = Files.readAllBytes(file.toPath())
            if (bytes.size > maxBytes) {
                throw OversizedJournalException("Journal payload overschrijdt maximum (${bytes.size} > $maxBytes bytes)")
            }
            return bytes
        }

        override fun writeAndFsyncTempFile(tempFile: File, bytes: ByteArray) {
            // Uses the same parent resolution as resolveParentDirectoryOrNull, and creates missing
            // parent directories before the temp file is opened.
            val parent = tempFile.parentFile ?: tempFile.absoluteFile.parentFile
                ?: throw IOException("Temp journal mist parent directory: ${tempFile.path}")
            if (!parent.exists()) {
                Files.createDirectories(parent.toPath())
            }
            val stream = try {
                // append=false truncates any temp file left over from an earlier failed write.
                FileOutputStream(tempFile, false)
            } catch (exc: Exception) {
                throw IOException("Kan temp journal niet openen voor schrijven: ${tempFile.name}", exc)
            }
            // Records whether the fsync finished, so a close that fails after a successful sync is
            // not attempted a second time in the failure path; the original exception is always
            // rethrown.
            var fsynced = false
            try {
                stream.write(bytes)
                stream.flush()
                try {
                    // An FsyncFailedIOException from the injected syncer passes through unchanged.
                    // Any other exception is wrapped, so this step always fails as an
                    // FsyncFailedIOException.
                    tempFsyncer(stream)
                    fsynced = true
                } catch (exc: FsyncFailedIOException) {
                    throw exc
                } catch (exc: Exception) {
                    throw FsyncFailedIOException("fsync op temp journal mislukt: ${tempFile.name}", exc)
                }
                stream.close()
            } catch (exc: Throwable) {
                if (!fsynced) {
                    try {
                        stream.close()
                    } catch (ignored: Exception) {
                    }
                }
                throw exc
            }
            // Compares the temp file's length on disk with the payload size after closing. A
            // mismatch fails before the rename could publish a short file.
            if (tempFile.length() != bytes.size.toLong()) {
                throw IOException("Onvolledige temp journal write (${tempFile.length()} != ${bytes.size} bytes)")
            }
        }

        // ATOMIC_MOVE with REPLACE_EXISTING replaces the journal in one step. If the file system
        // cannot move atomically, the call fails instead of copying, and every failure surfaces as
        // AtomicReplaceFailedIOException.
        override fun atomicReplace(tempFile: File, targetFile: File) {
            try {
                atomicMover(tempFile.toPath(), targetFile.toPath())
            } catch (exc: AtomicMoveNotSupportedException) {
                throw AtomicReplaceFailedIOException(
                    "Niet-atomische move geweigerd voor Sonos WAL (${tempFile.name} -> ${targetFile.name})",
                    exc,
                )
            } catch (exc: AtomicReplaceFailedIOException) {
                throw exc
            } catch (exc: Exception) {
                throw AtomicReplaceFailedIOException(
                    "Atomische replace van ${tempFile.name} naar ${targetFile.name} mislukt",
                    exc,
                )
            }
        }

        // Makes the rename itself durable by forcing the directory that holds the journal. A
        // missing parent or a non-directory fails before the syncer runs, and any error becomes a
        // DirectoryFsyncFailedIOException.
        override fun fsyncDirectory(directory: File) {
            if (!directory.exists() || !directory.isDirectory) {
                throw DirectoryFsyncFailedIOException(
                    "Journal parent directory bestaat niet of is geen directory: ${directory.path}",
                )
            }
            try {
                directoryFsyncer(directory.toPath())
            } catch (exc: FsyncFailedIOException) {
                throw exc
            } catch (exc: Exception) {
                throw DirectoryFsyncFailedIOException("fsync op journal parent directory mislukt: ${directory.name}", exc)
            }
        }

        // Never throws. It returns false on any error and true only when Files.deleteIfExists
        // removed a file.
        override fun deleteBestEffort(file: File): Boolean = try {
            Files.deleteIfExists(file.toPath())
        } catch (ignored: Exception) {
            false
        }
    }

    // Set by close and never reset; once it is true, every write path latches
    // SINGLE_OWNER_CONFLICT.
    private var closed: Boolean = false

    // Guards every mutable field below. Public members synchronize on it, and the private *Locked
    // helpers expect the caller to hold it already.
    private val lock = Any()
    // Keyed by normalizeSpeakerKey of the coordinator uuid. LinkedHashMap insertion order becomes
    // the entry index order in the serialized file.
    private val entriesByCoordinatorKey = LinkedHashMap<String, SonosWalJournalEntry>()
    // The first fault wins and stays for the life of the instance; no code path resets it.
    private var latchedStorageFault: SonosJournalStorageFault? = null
    // Sequence of the last fully committed snapshot. A write uses writeSequence + 1 and stores it
    // only after the directory fsync succeeds, and loading only ever raises it.
    private var writeSequence: Long = 0L
    // Highest journal id issued or seen on disk; a new entry without an override takes the next
    // value.
    private var nextJournalId: Long = 0L
    // The journal and temp keys are registered together, so a second store cannot claim either
    // path while this one holds them.
    private val canonicalJournalKey = canonicalPathKey(journalFile)
    private val canonicalTempKey = canonicalPathKey(tempFile)
    // Set only after both the registry claim and the OS lock have been obtained in init.
    private var ownsJournalPath: Boolean = false
    private var osLeaseChannel: FileChannel? = null
    private var osLease: FileLock? = null

    private data class ParsedSnapshot(
        val sequence: Long,
        val updatedAtMs: Long,
        val entries: List<SonosWalJournalEntry>,
    )

    init {
        /**
         * Refuses a journal path whose name ends in .tmp or .lock, or whose temp path
         * canonicalizes to the same file. The journal must not coincide with its own temp or lock
         * file, so such a store latches a fault at construction and never acquires ownership.
         */
        if (canonicalJournalKey == canonicalTempKey || journalFile.name.endsWith(TEMP_SUFFIX) || journalFile.name.endsWith(".lock")) {
            latchFaultLocked(
                reason = FaultReason.INVALID_SPEAKER_FIELD,
                message = "Ongeldig Sonos WAL pad (mag niet eindigen op $TEMP_SUFFIX): ${journalFile.path}",
            )
        } else if (!ActiveOwnerRegistry.tryAcquire(canonicalJournalKey, canonicalTempKey, this)) {
            // Another live instance in this process owns the journal or temp key, so this instance
            // starts latched and never touches the path.
            latchFaultLocked(
                reason = FaultReason.SINGLE_OWNER_CONFLICT,
                message = "Exclusieve single-owner schending: een andere actieve SonosWriteAheadJournalStore bezit al $canonicalJournalKey",
            )
        } else {
            var channel: FileChannel? = null
            try {
                val parent = resolveParentDirectoryOrNull(journalFile)
                    ?: throw IOException("Sonos WAL parent ontbreekt")
                Files.createDirectories(parent.toPath())
                // The lock lives on a sibling "<journal name>.lock" file, created if missing and
                // opened without following symlinks.
                channel = FileChannel.open(
                    File(parent, "${journalFile.name}.lock").toPath(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS,
                )
                // tryLock returns null when another process holds the lock, and that is turned
                // into a failure here. A lock already held inside this JVM throws instead and
                // takes the same catch path.
                val lease = channel.tryLock() ?: throw IOException("OS lease is bezet")
                osLeaseChannel = channel
                osLease = lease
                ownsJournalPath = true
            } catch (exc: Exception) {
                try {
                    channel?.close()
                } catch (ignored: Exception) {
                }
                // The registry claim made just before is released, so a later store may retry;
                // this instance stays latched with SINGLE_OWNER_CONFLICT.
                ActiveOwnerRegistry.release(canonicalJournalKey, canonicalTempKey, this)
                latchFaultLocked(
                    reason = FaultReason.SINGLE_OWNER_CONFLICT,
                    message = "Kan exclusieve Sonos WAL OS-lease niet verkrijgen: ${exc.javaClass.simpleName}",
                    cause = exc,
                )
            }
        }
    }

    // Recomputed from journalFile on every access as "<parent>/<name>.tmp"; the constructor also
    // reads it to build canonicalTempKey.
    val tempFile: File
        get() = File(resolveParentDirectoryOrNull(journalFile), "${journalFile.name}$TEMP_SUFFIX")

    // True only while four conditions hold: the store is not closed, init took ownership, the OS
    // lock is still valid, and the registry still names this instance.
    val isExclusiveOwner: Boolean
        get() = synchronized(lock) {
            !closed && ownsJournalPath && osLease?.isValid == true && ActiveOwnerRegistry.isCurrentOwner(canonicalJournalKey, canonicalTempKey, this)
        }

    val isClosed: Boolean
        get() = synchronized(lock) { closed }

    // Safe to call more than once. It releases the OS lock, its channel and the registry claim
    // only if they were acquired. Entries and any latched fault stay readable, and the .lock file
    // stays on disk.
    override fun close() {
        synchronized(lock) {
            closed = true
            if (ownsJournalPath) {
                try {
                    osLease?.release()
                } catch (ignored: Exception) {
                }
                try {
                    osLeaseChannel?.close()
                } catch (ignored: Exception) {
                }
                osLease = null
                osLeaseChannel = null
                ActiveOwnerRegistry.release(canonicalJournalKey, canonicalTempKey, this)
                ownsJournalPath = false
            }
        }
    }

    // True when a fault is latched or any entry is UNCERTAIN in memory. Hydration marks every
    // loaded entry UNCERTAIN, so this stays true after a restart until those entries are removed.
    fun hasUncertainOrFailClosedBlock(): Boolean = synchronized(lock) {
        if (latchedStorageFault != null) return@synchronized true
        entriesByCoordinatorKey.values.any { it.cleanupStatus == SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN }
    }

    fun hasFailClosedStorageFault(): Boolean = synchronized(lock) {
        latchedStorageFault != null
    }

    fun currentStorageFault(): SonosJournalStorageFault? = synchronized(lock) {
        latchedStorageFault
    }

    // A latched fault counts as unresolved even with an empty map, because the on-disk state can
    // no longer be relied on.
    fun hasUnresolvedEntries(): Boolean = synchronized(lock) {
        latchedStorageFault != null || entriesByCoordinatorKey.isNotEmpty()
    }

    // These reads return copies and skip the ownership check, so they keep working after close or
    // a latched fault.
    fun entries(): List<SonosWalJournalEntry> = synchronized(lock) {
        entriesByCoordinatorKey.values.toList()
    }

    fun uncertainEntries(): List<SonosWalJournalEntry> = synchronized(lock) {
        entriesByCoordinatorKey.values.filter { it.cleanupStatus == SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN }
    }

    fun uncertainSpeakers(): List<SonosDiscoveredSpeaker> = synchronized(lock) {
        entriesByCoordinatorKey.values
            .filter { it.cleanupStatus == SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN }
            .map { it.speaker }
    }

    // A blank or prefix-only argument normalizes to "" and returns null instead of looking up an
    // empty key.
    fun findEntry(coordinatorUuidOrUdn: String): SonosWalJournalEntry? = synchronized(lock) {
        val key = normalizeSpeakerKey(coordinatorUuidOrUdn)
        if (key.isEmpty()) return@synchronized null
        entriesByCoordinatorKey[key]
    }

    // Requires an owned, unlatched store. A leftover temp file is an unfinished write, because the
    // journal only changes by rename, so it is deleted first. A missing journal is treated as an
    // empty one. Otherwise up to MAX_JOURNAL_BYTES are read and parsed, and either the parse fault
    // is latched or the in-memory map is replaced.
    fun loadAndHydrate(): StoreResult<List<SonosWalJournalEntry>> = synchronized(lock) {
        ensureActiveOwnerAndNoLatchedFaultLocked()?.let { return@synchronized StoreResult.FailedClosed(it) }
        try {
            if (fileSystem.exists(tempFile)) {
                fileSystem.deleteBestEffort(tempFile)
            }
        } catch (exc: Exception) {
            return@synchronized latchFaultLocked(
                reason = FaultReason.IO_READ_FAILURE,
                message = "Kan Sonos WAL journal niet controleren: ${exc.javaClass.simpleName}",
                cause = exc,
            )
        }

        val exists = try {
            fileSystem.exists(journalFile)
        } catch (exc: Exception) {
            return@synchronized latchFaultLocked(
                reason = FaultReason.IO_READ_FAILURE,
                message = "Kan Sonos WAL journal niet controleren: ${exc.javaClass.simpleName}",
                cause = exc,
            )
        }

        // On this path only the map is cleared; nextJournalId and writeSequence keep their current
        // values.
        if (!exists) {
            entriesByCoordinatorKey.clear()
            return@synchronized StoreResult.Success(emptyList())
        }

        // readBytes also throws for a path that is not a regular file. Only the size case maps to
        // CORRUPTED_OVERSIZED; everything else becomes IO_READ_FAILURE.
        val bytes = try {
            fileSystem.readBytes(journalFile, MAX_JOURNAL_BYTES)
        } catch (exc: OversizedJournalException) {
            return@synchronized latchFaultLocked(
                reason = FaultReason.CORRUPTED_OVERSIZED,
                message = exc.message ?: "Journal bestand te groot",
                cause = exc,
            )
        } catch (exc: Exception) {
            return@synchronized latchFaultLocked(
                reason = FaultReason.IO_READ_FAILURE,
                message = "Kan Sonos WAL journal niet lezen: ${exc.message ?: exc.javaClass.simpleName}",
                cause = exc,
            )
        }

        // A parse fault is latched, which also promotes any entries already in memory to
        // UNCERTAIN. The returned fault is whichever was latched first.
        val parsed = parseAndHydrateBytes(bytes)
        when (parsed) {
            is StoreResult.FailedClosed -> latchExistingFaultLocked(parsed.fault)
            is StoreResult.Success -> {
                entriesByCoordinatorKey.clear()
                // Starting from nextJournalId means ids never go backwards. With ids 3 and 7 on
                // disk and nextJournalId at 5, it becomes 7, so the next new entry gets 8.
                var maxJournalId = nextJournalId
                parsed.value.entries.forEach { entry ->
                    entriesByCoordinatorKey[entry.coordinatorKey] = entry
                    if (entry.journalId > maxJournalId) {
                        maxJournalId = entry.journalId
                    }
                }
                nextJournalId = maxJournalId
                // The sequence only rises, so reloading an older file cannot make the next write
                // reuse a lower sequence number.
                if (parsed.value.sequence > writeSequence) {
                    writeSequence = parsed.value.sequence
                }
                StoreResult.Success(entriesByCoordinatorKey.values.toList())
            }
        }
    }

    /**
     * Registreert een speaker als ACTIVE_OR_PENDING; een eerder onzekere entry blijft UNCERTAIN.
     */
    fun recordActiveOrPending(
        speaker: SonosDiscoveredSpeaker,
        engineGeneration: Long = 0L,
        mayHaveMutatedUri: Boolean = false,
        mayHavePlayed: Boolean = false,
        cleanupAttemptedOnCancel: Boolean = false,
        journalIdOverride: Long? = null,
    ): StoreResult<SonosWalJournalEntry> = synchronized(lock) {
        // Passing null as lastErrorCode keeps any code already on the entry. An entry that is
        // already UNCERTAIN stays UNCERTAIN despite the requested status.
        upsertEntryLocked(
            speaker = speaker,
            engineGeneration = engineGeneration,
            requestedStatus = PersistedCleanupStatus.ACTIVE_OR_PENDING,
            mayHaveMutatedUri = mayHaveMutatedUri,
            mayHavePlayed = mayHavePlayed,
            cleanupAttemptedOnCancel = cleanupAttemptedOnCancel,
            lastErrorCode = null,
            journalIdOverride = journalIdOverride,
        )
    }

    /**
     * Markeert de entry van een speaker als UNCERTAIN.
     */
    fun markUncertain(
        speaker: SonosDiscoveredSpeaker,
        engineGeneration: Long? = null,
        mayHaveMutatedUri: Boolean = true,
        mayHavePlayed: Boolean = false,
        cleanupAttemptedOnCancel: Boolean = false,
        lastErrorCode: String? = null,
        journalIdOverride: Long? = null,
    ): StoreResult<SonosWalJournalEntry> = synchronized(lock) {
        // When engineGeneration is omitted, the existing value or 0 is used. Upsert takes the
        // maximum anyway, so a generation never drops.
        val key = normalizeSpeakerKey(speaker.coordinatorUuid)
        val existing = entriesByCoordinatorKey[key]
        upsertEntryLocked(
            speaker = speaker,
            engineGeneration = engineGeneration ?: existing?.engineGeneration ?: 0L,
            requestedStatus = PersistedCleanupStatus.UNCERTAIN,
            mayHaveMutatedUri = mayHaveMutatedUri,
            mayHavePlayed = mayHavePlayed,
            cleanupAttemptedOnCancel = cleanupAttemptedOnCancel,
            lastErrorCode = lastErrorCode,
            journalIdOverride = journalIdOverride,
        )
    }

    fun recordFromEngineSideEffect(record: SonosPlaybackEngine.RemoteSideEffectRecord): StoreResult<SonosWalJournalEntry> =
        synchronized(lock) {
            ensureActiveOwnerAndNoLatchedFaultLocked()?.let { return@synchronized StoreResult.FailedClosed(it) }
            // A record claiming confirmed cleanup is refused and latches the store. Confirmed
            // removal must go through confirmStoppedOrPausedAndRemove with a proof.
            if (record.cleanupStatus == SonosPlaybackEngine.RemoteCleanupStatus.CONFIRMED_STOPPED_OR_PAUSED) {
                return@synchronized latchFaultLocked(
                    reason = FaultReason.UNCONFIRMED_DELETE_REJECTED,
                    message = "CONFIRMED_STOPPED_OR_PAUSED mag alleen via confirmStoppedOrPausedAndRemove verwijderd worden",
                )
            }
            val status = when (record.cleanupStatus) {
                SonosPlaybackEngine.RemoteCleanupStatus.ACTIVE_OR_PENDING -> PersistedCleanupStatus.ACTIVE_OR_PENDING
                SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN -> PersistedCleanupStatus.UNCERTAIN
                SonosPlaybackEngine.RemoteCleanupStatus.CONFIRMED_STOPPED_OR_PAUSED -> PersistedCleanupStatus.UNCERTAIN
            }
            // A pending late write overrides any error code with LATE_WRITE_UNRESOLVED. Otherwise
            // the engine's code is sanitized, and an unusable code becomes null. Journal ids of 0
            // or below are not used as overrides.
            upsertEntryLocked(
                speaker = record.speaker,
                engineGeneration = record.engineGeneration,
                requestedStatus = status,
                mayHaveMutatedUri = record.mayHaveMutatedUri,
                mayHavePlayed = record.mayHavePlayed,
                cleanupAttemptedOnCancel = record.cleanupAttemptedOnCancel,
                lastErrorCode = if (record.lateWritePending) LATE_WRITE_UNRESOLVED else sanitizeErrorCode(record.lastError?.code),
                journalIdOverride = record.journalId.takeIf { it > 0L },
            )
        }

    // Both late-write outcomes end the same way: the marker is cleared once the caller's speaker
    // and journal id match the entry.
    internal fun markLateWriteTerminal(speaker: SonosDiscoveredSpeaker, journalId: Long): StoreResult<Unit> =
        clearPendingWriteMarker(speaker, journalId)

    internal fun markLateWriteNotDispatched(speaker: SonosDiscoveredSpeaker, journalId: Long): StoreResult<Unit> =
        clearPendingWriteMarker(speaker, journalId)

    // Clears LATE_WRITE_UNRESOLVED from one entry; this is the only path that sets lastErrorCode
    // back to null. The snapshot is persisted first, and memory changes only after that succeeds.
    private fun clearPendingWriteMarker(speaker: SonosDiscoveredSpeaker, journalId: Long): StoreResult<Unit> = synchronized(lock) {
        ensureActiveOwnerAndNoLatchedFaultLocked()?.let { return@synchronized StoreResult.FailedClosed(it) }
        val key = normalizeSpeakerKey(speaker.coordinatorUuid)
        val existing = entriesByCoordinatorKey[key]
        // Requires the same coordinator key, journal id and coordinator IP as the stored entry,
        // and the marker must still be set. A mismatch returns FailedClosed without latching, so
        // the store stays usable.
        if (existing == null || existing.journalId != journalId || existing.speaker.coordinatorIp != speaker.coordinatorIp || existing.lastErrorCode != LATE_WRITE_UNRESOLVED) {
            return@synchronized StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.UNCONFIRMED_DELETE_REJECTED,
                    message = "Sonos terminalbewijs past niet bij pending write journal",
                ),
            )
        }
        // updatedAtMs never moves backwards, even if the clock does.
        val updated = existing.copy(
            lastErrorCode = null,
            updatedAtMs = maxOf(clockMs(), existing.updatedAtMs),
        )
        // Built from a copy, so the live map is untouched if persisting fails. When no entry
        // carries the marker any more, the file is written with the V1 header again.
        val snapshot = LinkedHashMap(entriesByCoordinatorKey).apply { put(key, updated) }.values.toList()
        val persisted = persistSnapshotAtomicallyLocked(snapshot)
        if (persisted is StoreResult.FailedClosed) return@synchronized persisted
        entriesByCoordinatorKey[key] = updated
        StoreResult.Success(Unit)
    }

    /**
     * Verwijdert een entry alleen met een [proof] van transportstatus STOPPED of PAUSED_PLAYBACK.
     */
    fun confirmStoppedOrPausedAndRemove(
        speaker: SonosDiscoveredSpeaker,
        proof: ConfirmedRemoteStopProof,
    ): StoreResult<DeleteConfirmationOutcome> =
        confirmStoppedOrPausedAndRemove(speaker.coordinatorUuid, proof)

    /**
     * Delete-gate op basis van de coordinator UUID of UDN.
     */
    fun confirmStoppedOrPausedAndRemove(
        coordinatorUuidOrUdn: String,
        proof: ConfirmedRemoteStopProof,
    ): StoreResult<DeleteConfirmationOutcome> = synchronized(lock) {
        // Checks run in this order: ownership and latch, then input validation that latches on bad
        // input, then the proof, then the late-write marker. Only after all of them does removal
        // happen.
        ensureActiveOwnerAndNoLatchedFaultLocked()?.let { return@synchronized StoreResult.FailedClosed(it) }
        // A malformed coordinator argument latches the whole store, not just this call.
        if (coordinatorUuidOrUdn.any { it == '\u0000' || it == '\r' || it == '\n' }) {
            return@synchronized latchFaultLocked(
                reason = FaultReason.INVALID_SPEAKER_FIELD,
                message = "Coordinator UDN bevat verboden control-karakters bij confirm-delete",
            )
        }
        if (containsForbiddenSecretOrUri(coordinatorUuidOrUdn)) {
            return@synchronized latchFaultLocked(
                reason = FaultReason.SECRET_OR_URI_FORBIDDEN,
                message = "Coordinator UDN bevat verboden URI of token bij confirm-delete",
            )
        }
        // A blank argument, for example, normalizes to "" and latches INVALID_SPEAKER_FIELD here.
        val key = normalizeSpeakerKey(coordinatorUuidOrUdn)
        if (key.isEmpty() || !UDN_SAFE_REGEX.matches(key)) {
            return@synchronized latchFaultLocked(
                reason = FaultReason.INVALID_SPEAKER_FIELD,
                message = "Coordinator UDN mag niet leeg of ongeldig zijn bij confirm-delete",
            )
        }
        // Without a valid proof, an existing entry not yet UNCERTAIN in both fields is rewritten
        // as UNCERTAIN first, so a failed stop attempt is remembered across restarts. The
        // rejection itself is not latched.
        if (!proof.isConfirmedStoppedOrPaused) {
            val existing = entriesByCoordinatorKey[key]
            if (existing != null && (
                    existing.cleanupStatus != SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN ||
                        existing.persistedStatusOnDisk != PersistedCleanupStatus.UNCERTAIN
                    )
            ) {
                val promoted = existing.copy(
                    persistedStatusOnDisk = PersistedCleanupStatus.UNCERTAIN,
                    cleanupStatus = SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN,
                    updatedAtMs = maxOf(clockMs(), existing.updatedAtMs),
                )
                val snapshot = LinkedHashMap(entriesByCoordinatorKey).apply { put(key, promoted) }.values.toList()
                val persisted = persistSnapshotAtomicallyLocked(snapshot)
                // If that write fails, the fault is latched and returned instead of the rejection,
                // and memory still holds the promoted entry.
                if (persisted is StoreResult.FailedClosed) {
                    entriesByCoordinatorKey[key] = promoted
                    return@synchronized persisted
                }
                entriesByCoordinatorKey[key] = promoted
            }
            return@synchronized StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.UNCONFIRMED_DELETE_REJECTED,
                    message = "Verwijdering uit Sonos WAL geweigerd: transportstatus ${proof.confirmedTransportState} " +
                        "is niet bevestigd STOPPED of PAUSED_PLAYBACK",
                ),
            )
        }
        // A valid proof for a key with no entry is a successful no-op with removed = false.
        val existing = entriesByCoordinatorKey[key]
            ?: return@synchronized StoreResult.Success(
                DeleteConfirmationOutcome(
                    coordinatorKey = key,
                    removed = false,
                    remainingEntries = entriesByCoordinatorKey.values.toList(),
                ),
            )
        // A pending late write blocks removal even with a valid proof; this rejection is not
        // latched.
        if (existing.lastErrorCode == LATE_WRITE_UNRESOLVED) {
            return@synchronized StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.UNCONFIRMED_DELETE_REJECTED,
                    message = "Sonos late write is niet terminaal bewezen; journal blijft geblokkeerd",
                ),
            )
        }

        // The file is rewritten without the key first; the entry leaves memory only after that
        // commit.
        val updated = LinkedHashMap(entriesByCoordinatorKey).apply { remove(key) }.values.toList()
        val persisted = persistSnapshotAtomicallyLocked(updated)
        if (persisted is StoreResult.FailedClosed) {
            // If the write failed, the entry is kept and marked UNCERTAIN, because the file may
            // still list it.
            entriesByCoordinatorKey[key] = existing.copy(
                persistedStatusOnDisk = PersistedCleanupStatus.UNCERTAIN,
                cleanupStatus = SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN,
            )
            return@synchronized persisted
        }
        entriesByCoordinatorKey.remove(key)
        StoreResult.Success(
            DeleteConfirmationOutcome(
                coordinatorKey = key,
                removed = true,
                remainingEntries = entriesByCoordinatorKey.values.toList(),
            ),
        )
    }

    // Clears the whole journal only when the caller names exactly the current set of journal ids
    // and every entry is UNCERTAIN. With entries 3 and 5, {3, 5} succeeds, while {3} or {3, 5, 9}
    // returns false. A mismatch returns false without latching; a failed write latches through
    // persistSnapshotAtomicallyLocked.
    internal fun removeUncertainAfterUserAcknowledgement(expectedIds: Set<Long>): Boolean = synchronized(lock) {
        if (expectedIds.isEmpty() || ensureActiveOwnerAndNoLatchedFaultLocked() != null) return@synchronized false
        val current = entriesByCoordinatorKey.values.toList()
        if (current.size != expectedIds.size || current.map { it.journalId }.toSet() != expectedIds ||
            current.any { it.cleanupStatus != SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN }
        ) return@synchronized false
        val persisted = persistSnapshotAtomicallyLocked(emptyList())
        if (persisted is StoreResult.FailedClosed) return@synchronized false
        entriesByCoordinatorKey.clear()
        true
    }

    // Shared by every record path. After the ownership check, it validates the raw speaker,
    // normalizes it, and merges it with the existing entry. Status, flags, generation and the
    // late-write marker only ever move towards the more cautious value. The merged entry is
    // persisted inside a full snapshot before the map is updated.
    private fun upsertEntryLocked(
        speaker: SonosDiscoveredSpeaker,
        engineGeneration: Long,
        requestedStatus: PersistedCleanupStatus,
        mayHaveMutatedUri: Boolean,
        mayHavePlayed: Boolean,
        cleanupAttemptedOnCancel: Boolean,
        lastErrorCode: String?,
        journalIdOverride: Long?,
    ): StoreResult<SonosWalJournalEntry> {
        ensureActiveOwnerAndNoLatchedFaultLocked()?.let { return StoreResult.FailedClosed(it) }
        // Invalid input latches the fault, so one bad speaker blocks every later write on this
        // instance.
        validateSpeakerAndFields(speaker, engineGeneration, lastErrorCode)?.let {
            return latchExistingFaultLocked(it)
        }

        val normalizedSpeaker = normalizeSpeaker(speaker)
        val key = normalizeSpeakerKey(normalizedSpeaker.coordinatorUuid)
        val existing = entriesByCoordinatorKey[key]
        // The limit applies only to new keys. Updating one of 64 existing entries still succeeds,
        // while a 65th coordinator latches CORRUPTED_OVERSIZED.
        if (existing == null && entriesByCoordinatorKey.size >= MAX_ENTRIES) {
            return latchFaultLocked(
                reason = FaultReason.CORRUPTED_OVERSIZED,
                message = "Sonos WAL maximum aantal entries ($MAX_ENTRIES) overschreden",
            )
        }

        val now = clockMs()
        // A positive override raises nextJournalId but never lowers an existing id: override 9 on
        // an entry with id 12 keeps 12. Without an override, an existing entry keeps its id, and a
        // new one takes nextJournalId + 1, which is 5 when nextJournalId is 4.
        val journalId = when {
            journalIdOverride != null && journalIdOverride > 0L -> {
                if (journalIdOverride > nextJournalId) nextJournalId = journalIdOverride
                maxOf(journalIdOverride, existing?.journalId ?: 0L)
            }
            existing != null -> existing.journalId
            else -> {
                nextJournalId += 1L
                nextJournalId
            }
        }
        // UNCERTAIN is sticky: it results when requested, or when the existing entry is UNCERTAIN
        // on disk or in memory, so recordActiveOrPending cannot downgrade it.
        val persistedStatus = if (requestedStatus == PersistedCleanupStatus.UNCERTAIN || existing?.persistedStatusOnDisk == PersistedCleanupStatus.UNCERTAIN || existing?.cleanupStatus == SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN) {
            PersistedCleanupStatus.UNCERTAIN
        } else PersistedCleanupStatus.ACTIVE_OR_PENDING
        val cleanupStatus = when (persistedStatus) {
            PersistedCleanupStatus.UNCERTAIN -> SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN
            PersistedCleanupStatus.ACTIVE_OR_PENDING -> SonosPlaybackEngine.RemoteCleanupStatus.ACTIVE_OR_PENDING
        }
        // Flags are OR-ed with the existing entry, the generation is the maximum, and recordedAtMs
        // is kept from the first record. A blank new code keeps the old one, and the late-write
        // marker beats any new code.
        val entry = SonosWalJournalEntry(
            coordinatorKey = key,
            journalId = journalId,
            engineGeneration = maxOf(engineGeneration, existing?.engineGeneration ?: 0L),
            speaker = normalizedSpeaker,
            persistedStatusOnDisk = persistedStatus,
            cleanupStatus = cleanupStatus,
            mayHaveMutatedUri = mayHaveMutatedUri || existing?.mayHaveMutatedUri == true,
            mayHavePlayed = mayHavePlayed || existing?.mayHavePlayed == true,
            cleanupAttemptedOnCancel = cleanupAttemptedOnCancel || existing?.cleanupAttemptedOnCancel == true,
            hydratedFromActiveOrPending = existing?.hydratedFromActiveOrPending == true,
            lastErrorCode = if (existing?.lastErrorCode == LATE_WRITE_UNRESOLVED || lastErrorCode == LATE_WRITE_UNRESOLVED) LATE_WRITE_UNRESOLVED else (lastErrorCode?.takeUnless { it.isBlank() } ?: existing?.lastErrorCode),
            recordedAtMs = existing?.recordedAtMs ?: now,
            updatedAtMs = maxOf(now, existing?.updatedAtMs ?: now),
        )

        val snapshot = LinkedHashMap(entriesByCoordinatorKey)
        snapshot[key] = entry
        val persistResult = persistSnapshotAtomicallyLocked(snapshot.values.toList())
        // On a failed write the fault is already latched. The new entry is still kept in memory as
        // UNCERTAIN, because the remote side effect it describes may have happened.
        if (persistResult is StoreResult.FailedClosed) {
            entriesByCoordinatorKey[key] = entry.copy(
                persistedStatusOnDisk = PersistedCleanupStatus.UNCERTAIN,
                cleanupStatus = SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN,
            )
            return persistResult
        }
        entriesByCoordinatorKey[key] = entry
        return StoreResult.Success(entry)
    }

    // Performs the durable commit, and the order matters. First the temp file is written and
    // fsynced, then atomically renamed over the journal, then the directory is fsynced so the
    // rename survives a crash. The sequence advances only after all three steps. Any failure
    // deletes the temp file and latches a fault chosen by exception type.
    private fun persistSnapshotAtomicallyLocked(entries: List<SonosWalJournalEntry>): StoreResult<Unit> {
        ensureActiveOwnerAndNoLatchedFaultLocked()?.let { return StoreResult.FailedClosed(it) }
        val parent = resolveParentDirectoryOrNull(journalFile)
            ?: return latchFaultLocked(
                reason = FaultReason.IO_FSYNC_FAILURE,
                message = "Sonos WAL mist geldige parent directory voor ${journalFile.path}",
            )
        val nextSequence = writeSequence + 1L
        val payload = serializeSnapshot(
            sequence = nextSequence,
            updatedAtMs = clockMs(),
            entries = entries,
        )
        val temp = tempFile
        return try {
            fileSystem.writeAndFsyncTempFile(temp, payload)
            fileSystem.atomicReplace(temp, journalFile)
            fileSystem.fsyncDirectory(parent)
            writeSequence = nextSequence
            StoreResult.Success(Unit)
        } catch (exc: FsyncFailedIOException) {
            // This also catches DirectoryFsyncFailedIOException, so a failure after the rename is
            // reported as IO_FSYNC_FAILURE, and writeSequence keeps its old value.
            fileSystem.deleteBestEffort(temp)
            latchFaultLocked(
                reason = FaultReason.IO_FSYNC_FAILURE,
                message = "Sonos WAL fsync mislukt: ${exc.message ?: "IOException"}",
                cause = exc,
            )
        } catch (exc: AtomicReplaceFailedIOException) {
            fileSystem.deleteBestEffort(temp)
            latchFaultLocked(
                reason = FaultReason.IO_ATOMIC_REPLACE_FAILURE,
                message = "Sonos WAL atomische replace mislukt: ${exc.message ?: "IOException"}",
                cause = exc,
            )
        } catch (exc: Exception) {
            // Any other exception, including the length check in writeAndFsyncTempFile, is
            // reported as IO_WRITE_FAILURE.
            fileSystem.deleteBestEffort(temp)
            latchFaultLocked(
                reason = FaultReason.IO_WRITE_FAILURE,
                message = "Sonos WAL schrijven mislukt: ${exc.message ?: exc.javaClass.simpleName}",
                cause = exc,
            )
        }
    }

    // Gate run at the start of every write. A latched fault is returned again and entries are
    // re-promoted. Otherwise, a closed store, a lost OS lock or a lost registry claim latches
    // SINGLE_OWNER_CONFLICT, with a message that tells a closed store apart from lost ownership.
    private fun ensureActiveOwnerAndNoLatchedFaultLocked(): SonosJournalStorageFault? {
        latchedStorageFault?.let { latched ->
            promoteAllInMemoryEntriesToUncertainLocked()
            return latched
        }
        if (closed || !ownsJournalPath || osLease?.isValid != true ||
            !ActiveOwnerRegistry.isCurrentOwner(canonicalJournalKey, canonicalTempKey, this)
        ) {
            return latchFaultLocked(
                reason = FaultReason.SINGLE_OWNER_CONFLICT,
                message = if (closed) {
                    "Sonos WAL store is al gesloten en mag het journal-pad niet meer benaderen: $canonicalJournalKey"
                } else {
                    "Sonos WAL store bezit geen exclusieve single-owner lease voor $canonicalJournalKey"
                },
            ).fault
        }
        return null
    }

    private fun latchFaultLocked(
        reason: FaultReason,
        message: String,
        cause: Throwable? = null,
    ): StoreResult.FailedClosed {
        return latchExistingFaultLocked(
            SonosJournalStorageFault(reason = reason, message = message, cause = cause),
        )
    }

    // Keeps only the first fault. If one is already latched, the new fault is dropped and the
    // stored one returned, so a caller can get a different reason from the one it passed. Every
    // latch promotes all entries to UNCERTAIN.
    private fun latchExistingFaultLocked(fault: SonosJournalStorageFault): StoreResult.FailedClosed {
        if (latchedStorageFault == null) {
            latchedStorageFault = fault
        }
        val stored = latchedStorageFault ?: fault
        promoteAllInMemoryEntriesToUncertainLocked()
        return StoreResult.FailedClosed(stored)
    }

    // Iterates over a copy of the keys because the map is written during the loop. Entries already
    // UNCERTAIN in both fields are left as they are.
    private fun promoteAllInMemoryEntriesToUncertainLocked() {
        if (entriesByCoordinatorKey.isEmpty()) return
        entriesByCoordinatorKey.keys.toList().forEach { key ->
            val entry = entriesByCoordinatorKey[key] ?: return@forEach
            if (entry.cleanupStatus != SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN ||
                entry.persistedStatusOnDisk != PersistedCleanupStatus.UNCERTAIN
            ) {
                entriesByCoordinatorKey[key] = entry.copy(
                    persistedStatusOnDisk = PersistedCleanupStatus.UNCERTAIN,
                    cleanupStatus = SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN,
                )
            }
        }
    }

    // Pure parse: it neither latches nor touches the map, leaving that to loadAndHydrate. Checks
    // run in order: size and NUL bytes, final newline, header and checksum, line syntax, metadata,
    // each entry, and finally leftover keys.
    private fun parseAndHydrateBytes(bytes: ByteArray): StoreResult<ParsedSnapshot> {
        if (bytes.isEmpty()) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CORRUPTED_EMPTY_OR_TRUNCATED,
                    message = "Sonos WAL bestand is 0 bytes (getrunceerd)",
                ),
            )
        }
        if (bytes.size > MAX_JOURNAL_BYTES) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CORRUPTED_OVERSIZED,
                    message = "Sonos WAL bestand overschrijdt maximum grootte (${bytes.size} bytes)",
                ),
            )
        }
        // Validation forbids NUL in every written field, so any NUL byte marks the file as
        // malformed.
        if (bytes.any { it == 0.toByte() }) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CORRUPTED_MALFORMED_RECORD,
                    message = "Sonos WAL bevat ongeldige NUL-byte",
                ),
            )
        }

        val content = String(bytes, StandardCharsets.UTF_8)
        // The serializer always ends with the checksum line's newline, so content without one is
        // treated as a truncated write.
        if (!content.endsWith('\n')) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CORRUPTED_EMPTY_OR_TRUNCATED,
                    message = "Sonos WAL mist afsluitende newline (onvolledige write)",
                ),
            )
        }

        // The last occurrence is taken, and the check below requires it to be the final line.
        // Without a marker, the header is still inspected, so a foreign version reports
        // UNSUPPORTED_VERSION rather than a missing checksum; an index of 0 would mean an empty
        // header.
        val checksumMarker = "\n$KEY_SHA256="
        val markerIndex = content.lastIndexOf(checksumMarker)
        if (markerIndex <= 0) {
            val header = content.lineSequence().firstOrNull().orEmpty()
            if (!header.startsWith(MAGIC_PREFIX)) {
                return StoreResult.FailedClosed(
                    SonosJournalStorageFault(
                        reason = FaultReason.CORRUPTED_HEADER,
                        message = "Sonos WAL mist geldige magic header",
                    ),
                )
            }
            if (header != MAGIC_HEADER_V1 && header != MAGIC_HEADER_V2) {
                return StoreResult.FailedClosed(
                    SonosJournalStorageFault(
                        reason = FaultReason.UNSUPPORTED_VERSION,
                        message = "Niet-ondersteunde Sonos WAL versie: $header",
                    ),
                )
            }
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CORRUPTED_EMPTY_OR_TRUNCATED,
                    message = "Sonos WAL mist sha256 integriteitsregel",
                ),
            )
        }

        // bodyWithMarker keeps the newline before "sha256=", matching exactly the span the
        // serializer hashed.
        val bodyWithMarker = content.substring(0, markerIndex + 1)
        val checksumLine = content.substring(markerIndex + 1).removeSuffix("\n")
        if (checksumLine.contains('\n') || checksumLine.contains('\r')) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CORRUPTED_MALFORMED_RECORD,
                    message = "Extra data na sha256 integriteitsregel",
                ),
            )
        }

        val lines = bodyWithMarker.removeSuffix("\n").split('\n')
        if (lines.isEmpty()) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CORRUPTED_HEADER,
                    message = "Lege Sonos WAL header",
                ),
            )
        }
        // The header must be exactly one of the two supported magic lines. A wrong prefix is
        // CORRUPTED_HEADER, and a wrong version is UNSUPPORTED_VERSION.
        val magic = lines[0]
        if (!magic.startsWith(MAGIC_PREFIX)) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CORRUPTED_HEADER,
                    message = "Ongeldige Sonos WAL magic header",
                ),
            )
        }
        if (magic != MAGIC_HEADER_V1 && magic != MAGIC_HEADER_V2) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.UNSUPPORTED_VERSION,
                    message = "Niet-ondersteunde Sonos WAL versie: $magic",
                ),
            )
        }

        // The declared hash must be 64 hex digits after trimming and lower-casing.
        // MessageDigest.isEqual compares it in time that does not depend on where the digits
        // differ.
        val declaredHash = checksumLine.removePrefix("$KEY_SHA256=").trim().lowercase(Locale.US)
        if (declaredHash.length != 64 || declaredHash.any { it !in '0'..'9' && it !in 'a'..'f' }) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CHECKSUM_MISMATCH,
                    message = "Ongeldig sha256 formaat in Sonos WAL",
                ),
            )
        }
        // The checksum is verified before any field is interpreted, so a flipped byte anywhere in
        // the body is reported as CHECKSUM_MISMATCH.
        val computedHash = sha256Hex(bodyWithMarker.toByteArray(StandardCharsets.UTF_8))
        if (!MessageDigest.isEqual(
                declaredHash.toByteArray(StandardCharsets.US_ASCII),
                computedHash.toByteArray(StandardCharsets.US_ASCII),
            )
        ) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CHECKSUM_MISMATCH,
                    message = "Sonos WAL sha256 checksum mismatch",
                ),
            )
        }

        // Collects every line after the header into an ordered map. Empty lines, a stray CR, a
        // missing or leading '=', duplicate keys and bad escapes each fail the whole file.
        val fields = LinkedHashMap<String, String>()
        for (index in 1 until lines.size) {
            val line = lines[index]
            if (line.isEmpty() || line.contains('\r')) {
                return StoreResult.FailedClosed(
                    SonosJournalStorageFault(
                        reason = FaultReason.CORRUPTED_MALFORMED_RECORD,
                        message = "Ongeldige of lege regel op index $index in Sonos WAL",
                    ),
                )
            }
            // A separator at index 0 means an empty key and is rejected like a missing one. Keys
            // are taken literally; only values are unescaped.
            val separator = findUnescapedEquals(line)
            if (separator <= 0) {
                return StoreResult.FailedClosed(
                    SonosJournalStorageFault(
                        reason = FaultReason.CORRUPTED_MALFORMED_RECORD,
                        message = "Ontbrekende '=' scheiding op regel $index in Sonos WAL",
                    ),
                )
            }
            val key = line.substring(0, separator)
            val rawValue = line.substring(separator + 1)
            if (fields.containsKey(key)) {
                return StoreResult.FailedClosed(
                    SonosJournalStorageFault(
                        reason = FaultReason.CORRUPTED_MALFORMED_RECORD,
                        message = "Dubbele eigenschapssleutel '$key' in Sonos WAL",
                    ),
                )
            }
            val decoded = decodeField(rawValue)
            if (decoded == null) {
                return StoreResult.FailedClosed(
                    SonosJournalStorageFault(
                        reason = FaultReason.CORRUPTED_MALFORMED_RECORD,
                        message = "Ongeldige escape-sequentie in waarde voor '$key'",
                    ),
                )
            }
            fields[key] = decoded
        }

        // Each recognized key is removed as it is consumed, so whatever remains at the end is
        // unknown or surplus. seq must be 0 or more, and count must be in 0..64.
        val recordSequence = fields.remove(KEY_SEQ)?.toLongOrNull()
        val updatedAtMs = fields.remove(KEY_UPDATED_AT_MS)?.toLongOrNull()
        val declaredCount = fields.remove(KEY_COUNT)?.toIntOrNull()
        if (recordSequence == null || recordSequence < 0L || updatedAtMs == null ||
            declaredCount == null || declaredCount !in 0..MAX_ENTRIES
        ) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CORRUPTED_MALFORMED_RECORD,
                    message = "Ongeldige metadata (seq/updated_at_ms/count) in Sonos WAL",
                ),
            )
        }

        // Only entry.0 to entry.(count-1) are read; a line with a higher index is left over and
        // rejected at the end.
        val hydrated = LinkedHashMap<String, SonosWalJournalEntry>()
        for (index in 0 until declaredCount) {
            val prefix = "entry.$index."
            val storedKey = fields.remove("${prefix}coordinator_key")
            val journalId = fields.remove("${prefix}journal_id")?.toLongOrNull()
            val engineGeneration = fields.remove("${prefix}engine_generation")?.toLongOrNull()
            val persistedStatus = fields.remove("${prefix}persisted_status")?.let { PersistedCleanupStatus.fromWire(it) }
            val mayHaveMutatedUri = parseStrictBoolean(fields.remove("${prefix}may_have_mutated_uri"))
            val mayHavePlayed = parseStrictBoolean(fields.remove("${prefix}may_have_played"))
            val cleanupAttemptedOnCancel = parseStrictBoolean(fields.remove("${prefix}cleanup_attempted_on_cancel"))
            val lastErrorCodeRaw = fields.remove("${prefix}last_error_code")
            val recordedAtMs = fields.remove("${prefix}recorded_at_ms")?.toLongOrNull()
            val entryUpdatedAtMs = fields.remove("${prefix}updated_at_ms")?.toLongOrNull()

            val speakerUuid = fields.remove("${prefix}speaker.uuid")
            val roomName = fields.remove("${prefix}speaker.room_name")
            val modelName = fields.remove("${prefix}speaker.model_name")
            val hostIp = fields.remove("${prefix}speaker.host_ip")
            val sslPort = fields.remove("${prefix}speaker.ssl_port")?.toIntOrNull()
            val coordinatorUuid = fields.remove("${prefix}speaker.coordinator_uuid")
            val coordinatorIp = fields.remove("${prefix}speaker.coordinator_ip")
            val coordinatorRoomName = fields.remove("${prefix}speaker.coordinator_room_name")
            val groupMemberCount = fields.remove("${prefix}speaker.group_member_count")?.toIntOrNull()
            val swGenRaw = fields.remove("${prefix}speaker.sw_gen")
            val softwareVersion = fields.remove("${prefix}speaker.software_version")
            val deviceId = fields.remove("${prefix}speaker.device_id")

            // Every field must be present and must parse. Journal ids must be positive,
            // generations non-negative, and booleans exactly "true" or "false". Each string key
            // must exist even when its value is empty.
            if (storedKey == null || journalId == null || journalId <= 0L ||
                engineGeneration == null || engineGeneration < 0L || persistedStatus == null ||
                mayHaveMutatedUri == null || mayHavePlayed == null ||
                cleanupAttemptedOnCancel == null || lastErrorCodeRaw == null || recordedAtMs == null ||
                entryUpdatedAtMs == null || speakerUuid == null || roomName == null ||
                modelName == null || hostIp == null || sslPort == null || coordinatorUuid == null ||
                coordinatorIp == null || coordinatorRoomName == null || groupMemberCount == null ||
                swGenRaw == null || softwareVersion == null || deviceId == null
            ) {
                return StoreResult.FailedClosed(
                    SonosJournalStorageFault(
                        reason = FaultReason.CORRUPTED_MALFORMED_RECORD,
                        message = "Ontbrekend of ongeldig veld in Sonos WAL entry.$index",
                    ),
                )
            }

            // An empty sw_gen means null, while a non-empty, non-numeric one fails, because the
            // Elvis applies only to the toIntOrNull branch.
            val swGen = if (swGenRaw.isEmpty()) null else swGenRaw.toIntOrNull()
                ?: return StoreResult.FailedClosed(
                    SonosJournalStorageFault(
                        reason = FaultReason.CORRUPTED_MALFORMED_RECORD,
                        message = "Ongeldige sw_gen waarde in Sonos WAL entry.$index",
                    ),
                )
            val speaker = SonosDiscoveredSpeaker(
                uuid = speakerUuid,
                roomName = roomName,
                modelName = modelName,
                hostIp = hostIp,
                sslPort = sslPort,
                coordinatorUuid = coordinatorUuid,
                coordinatorIp = coordinatorIp,
                coordinatorRoomName = coordinatorRoomName,
                groupMemberCount = groupMemberCount,
                swGen = swGen,
                softwareVersion = softwareVersion,
                deviceId = deviceId.ifEmpty { SonosTopologySnapshot.extractDeviceIdFromRincon(speakerUuid) },
            )
            val errorCode = lastErrorCodeRaw.takeIf { it.isNotEmpty() }
            // The same validation as for writes applies, so an entry with an address rejected by
            // SonosEndpointPolicy, or any field a write would refuse, fails hydration.
            validateSpeakerAndFields(speaker, engineGeneration, errorCode)?.let {
                return StoreResult.FailedClosed(it)
            }
            val coordinatorKey = normalizeSpeakerKey(speaker.coordinatorUuid)
            // coordinator_key must equal the key recomputed from coordinator_uuid, so the two
            // stored values have to agree.
            if (storedKey != coordinatorKey) {
                return StoreResult.FailedClosed(
                    SonosJournalStorageFault(
                        reason = FaultReason.CORRUPTED_MALFORMED_RECORD,
                        message = "Coordinator key mismatch in Sonos WAL entry.$index ($storedKey != $coordinatorKey)",
                    ),
                )
            }

            // Two entries with the same coordinator key are merged rather than rejected. The merge
            // keeps the larger id and generation, OR-ed flags, the earliest recordedAtMs and the
            // latest updatedAtMs, and UNCERTAIN or the late-write marker wins.
            val existing = hydrated[coordinatorKey]
            val effectiveJournalId = maxOf(journalId, existing?.journalId ?: 0L)
            val effectiveGeneration = maxOf(engineGeneration, existing?.engineGeneration ?: 0L)
            val normalizedSpeaker = normalizeSpeaker(speaker)
            // Every hydrated entry gets cleanupStatus UNCERTAIN whatever the file says, so nothing
            // loaded from disk counts as active until confirmed again. hydratedFromActiveOrPending
            // keeps the original on-disk state.
            val hydratedEntry = SonosWalJournalEntry(
                coordinatorKey = coordinatorKey,
                journalId = effectiveJournalId,
                engineGeneration = effectiveGeneration,
                speaker = normalizedSpeaker,
                persistedStatusOnDisk = if (persistedStatus == PersistedCleanupStatus.UNCERTAIN || existing?.persistedStatusOnDisk == PersistedCleanupStatus.UNCERTAIN) PersistedCleanupStatus.UNCERTAIN else PersistedCleanupStatus.ACTIVE_OR_PENDING,
                cleanupStatus = SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN,
                mayHaveMutatedUri = mayHaveMutatedUri || existing?.mayHaveMutatedUri == true,
                mayHavePlayed = mayHavePlayed || existing?.mayHavePlayed == true,
                cleanupAttemptedOnCancel = cleanupAttemptedOnCancel || existing?.cleanupAttemptedOnCancel == true,
                hydratedFromActiveOrPending = persistedStatus == PersistedCleanupStatus.ACTIVE_OR_PENDING || existing?.hydratedFromActiveOrPending == true,
                lastErrorCode = when {
                    errorCode == LATE_WRITE_UNRESOLVED || existing?.lastErrorCode == LATE_WRITE_UNRESOLVED -> LATE_WRITE_UNRESOLVED
                    else -> errorCode ?: existing?.lastErrorCode
                },
                recordedAtMs = minOf(recordedAtMs, existing?.recordedAtMs ?: recordedAtMs),
                updatedAtMs = maxOf(entryUpdatedAtMs, existing?.updatedAtMs ?: entryUpdatedAtMs),
            )
            hydrated[coordinatorKey] = hydratedEntry
        }

        // Anything left is a key the format does not define, such as a misspelled field or an
        // entry index beyond count. Only the first such key is named in the message.
        if (fields.isNotEmpty()) {
            return StoreResult.FailedClosed(
                SonosJournalStorageFault(
                    reason = FaultReason.CORRUPTED_MALFORMED_RECORD,
                    message = "Onbekende of overtollige velden in Sonos WAL: ${fields.keys.first()}",
                ),
            )
        }

        return StoreResult.Success(
            ParsedSnapshot(
                sequence = recordSequence,
                updatedAtMs = updatedAtMs,
                entries = hydrated.values.toList(),
            ),
        )
    }

    // Process-wide map from canonical path to owning store. It catches a second store in the same
    // process before the OS lock is even tried.
    private object ActiveOwnerRegistry {
        private val lock = Any()
        private val ownerByCanonicalPath = HashMap<String, SonosWriteAheadJournalStore>()

        /**
         * Claims both keys together or neither. The same instance can re-acquire; any other owner
         * of either key makes this return false.
         */
        fun tryAcquire(
            journalKey: String,
            tempKey: String,
            candidate: SonosWriteAheadJournalStore,
        ): Boolean = synchronized(lock) {
            val activeJournalOwner = ownerByCanonicalPath[journalKey]
            val activeTempOwner = ownerByCanonicalPath[tempKey]
            if ((activeJournalOwner != null && activeJournalOwner !== candidate) ||
                (activeTempOwner != null && activeTempOwner !== candidate)
            ) {
                return false
            }
            ownerByCanonicalPath[journalKey] = candidate
            ownerByCanonicalPath[tempKey] = candidate
            true
        }

        /**
         * Compared by identity on both keys. Claims change only through tryAcquire and release, so
         * this turns false only after close or a failed init.
         */
        fun isCurrentOwner(
            journalKey: String,
            tempKey: String,
            candidate: SonosWriteAheadJournalStore,
        ): Boolean = synchronized(lock) {
            ownerByCanonicalPath[journalKey] === candidate && ownerByCanonicalPath[tempKey] === candidate
        }

        /**
         * Removes only keys still mapped to this owner, so a second release, or a release by a
         * non-owner, leaves another store's claim intact. Returns whether anything was removed.
         */
        fun release(
            journalKey: String,
            tempKey: String,
            owner: SonosWriteAheadJournalStore,
        ): Boolean = synchronized(lock) {
            var removed = false
            if (ownerByCanonicalPath[journalKey] === owner) {
                ownerByCanonicalPath.remove(journalKey)
                removed = true
            }
            if (ownerByCanonicalPath[tempKey] === owner) {
                ownerByCanonicalPath.remove(tempKey)
                removed = true
            }
            removed
        }
    }
}
