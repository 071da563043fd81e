/*
 * Turns Sonos connection and cleanup flags into Dutch UI text and enable or block decisions,
 * keeping no state of its own. Callers pass the same uncertainRooms list and isRetrying flag to
 * every method, so the status line, more-sheet subtitle, retry button and start gate agree. Any
 * non-empty list shows blocked wording and refuses new targets. Retry is enabled only while no
 * retry is already running. roomLabels picks, per speaker, the first non-blank of coordinator room
 * name, room name and coordinator IP, then drops duplicates.
 */
package com.example.beatmonkey.crystal.sonos

/**
 * Safety policy for an uncertain Sonos cleanup state.
 *
 * An "uncertain cleanup" means a previous stop could not be confirmed. While
 * such a room remains in scope, no NEW Sonos target may be started, to avoid
 * overlapping or delayed playback (double-audio risk).
 *
 * Pure UI / state helper with no Android dependency.
 */
object SonosUncertainCleanupPolicy {

    /** Dutch card title. */
    const val CARD_TITLE = "Sonos stoppen niet bevestigd"

    /**
     * Risk language shown so the user understands the trade-off before
     * lifting the block: Sonos can resume playback, the double-audio risk, the
     * recommendation to power a speaker off, and that the USER chose to lift
     * the block — the app never starts playback on its own.
     */
    const val RISK_WARNING =
        "Een eerdere opdracht kan de speaker later alsnog laten afspelen, ook als hij nu stil is. Dit kan dubbele audio veroorzaken. " +
            "Zet alle genoemde Sonos-speakers uit en houd ze uit. " +
            "Je kiest zelf om de beveiligingsblokkade op te heffen. Er start niet automatisch muziek."

    /** Label of the retry CTA. */
    const val RETRY_LABEL = "Opnieuw proberen te stoppen"

    /** Transient CTA label while a retry is in progress. */
    const val RETRY_IN_PROGRESS_LABEL = "Controleren…"

    /** Full Dutch explanation shown when playback is blocked. */
    const val BLOCKED_EXPLANATION =
        "Afspelen is geblokkeerd om dubbele audio te voorkomen. " +
            "Probeer eerst opnieuw te stoppen. Bij een onzekere opdracht kan dit de blokkade laten staan. " +
            "Er wordt niets automatisch afgespeeld."

    /**
     * User-facing room labels for every uncertain-cleanup entry: the coordinator
     * room name, else the room name, else the coordinator IP.
     */
    fun roomLabels(speakers: List<SonosDiscoveredSpeaker>): List<String> =
        speakers.map { speaker ->
            speaker.coordinatorRoomName
                .ifBlank { speaker.roomName }
                .ifBlank { speaker.coordinatorIp }
        }.distinct()

    /** True while at least one uncertain-cleanup scope remains. */
    fun isUncertain(uncertainRooms: List<String>): Boolean = uncertainRooms.isNotEmpty()

    /**
     * Status line describing the current Sonos state.
     */
    fun statusLine(
        isConnecting: Boolean,
        isSonosActive: Boolean,
        activeRoomName: String?,
        uncertainRooms: List<String>,
        isRetrying: Boolean,
    ): String = when {
        // Checked first so it overrides every connecting or active state. For example,
        // isConnecting = true with rooms ["Keuken", "Woonkamer"] and no retry still gives "Sonos
        // stoppen niet bevestigd (Keuken, Woonkamer) — afspelen geblokkeerd".
        uncertainRooms.isNotEmpty() -> {
            val rooms = uncertainRooms.joinToString(", ")
            // isRetrying only changes the wording here. The room list is shown in both variants.
            if (isRetrying) {
                "Sonos stoppen opnieuw controleren ($rooms)…"
            } else {
                "Sonos stoppen niet bevestigd ($rooms) — afspelen geblokkeerd"
            }
        }
        // Connecting is tested before active, so a room that is both connecting and active reads
        // "Verbinden met …" rather than "Actief".
        isConnecting && activeRoomName != null -> "Verbinden met $activeRoomName…"
        isConnecting -> "Verbinden…"
        isSonosActive && activeRoomName != null -> "Actief: $activeRoomName"
        // Reached when a room is chosen but it is neither connecting nor active, so the text says
        // it is waiting for a track. Only a null room name falls through to the phone-playback
        // text.
        activeRoomName != null -> "Gekozen: $activeRoomName (wacht op track)"
        else -> "Speelt op deze telefoon"
    }

    /** Subtitle for the more sheet (`null` when nothing is uncertain). */
    fun moreSheetSubtitle(uncertainRooms: List<String>, isRetrying: Boolean): String? = when {
        // Null lets the caller omit the subtitle entirely. Unlike statusLine, retrying wins over
        // the blocked text and no room names are listed.
        uncertainRooms.isEmpty() -> null
        isRetrying -> "Sonos stoppen opnieuw controleren…"
        else -> "Sonos stoppen niet bevestigd — afspelen geblokkeerd"
    }

    /** Whether the "Opnieuw proberen te stoppen" CTA is enabled. */
    fun isRetryEnabled(uncertainRooms: List<String>, isRetrying: Boolean): Boolean =
        uncertainRooms.isNotEmpty() && !isRetrying

    /**
     * Whether a brand-new Sonos target may be started. Always `false` while
     * connecting, retrying, or while any uncertain-cleanup scope remains.
     */
    fun canStartNewSonosTarget(
        isConnecting: Boolean,
        uncertainRooms: List<String>,
        isRetrying: Boolean,
    ): Boolean = !isConnecting && uncertainRooms.isEmpty() && !isRetrying
}
