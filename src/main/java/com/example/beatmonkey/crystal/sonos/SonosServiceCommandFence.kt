/*
 * The service's guard against double audio: player commands and add-media completions are
 * refused while a Sonos disconnect is running or while a speaker's stop is unconfirmed, and it
 * tells the service when a local change must first abort a pending Sonos transfer.
 */
package com.example.beatmonkey.crystal.sonos

import androidx.media3.common.Player

object SonosServiceCommandFence {

    data class Decision(val allowed: Boolean, val userErrorMessage: String? = null)

    private val ALLOWED = Decision(allowed = true)

    // Commands that can make the local or remote player start or move playback.
    private val PLAYBACK_COMMANDS = setOf(
        Player.COMMAND_PLAY_PAUSE,
        Player.COMMAND_PREPARE,
        Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
        Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        Player.COMMAND_SEEK_TO_PREVIOUS,
        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
        Player.COMMAND_SEEK_TO_NEXT,
        Player.COMMAND_SEEK_TO_MEDIA_ITEM,
        Player.COMMAND_SEEK_BACK,
        Player.COMMAND_SEEK_FORWARD,
        Player.COMMAND_SET_MEDIA_ITEM,
        Player.COMMAND_CHANGE_MEDIA_ITEMS,
    )

    /**
     * True when Sonos is not the current output but a transfer is pending, running or has left the
     * engine holding a speaker, so a local change has to abort it first.
     */
    fun hasPendingSonosSideEffectToAbort(
        isCurrentCommandBridgeEpoch: Boolean,
        sonosCoordinator: SonosTransferCoordinator,
        sonosOperationGate: SonosOutputOperationGate,
        sonosEngine: SonosPlaybackEngine,
        isSonosTransferActive: Boolean,
    ): Boolean {
        if (isCurrentCommandBridgeEpoch) return false
        return isSonosTransferActive ||
            sonosCoordinator.hasPendingTransfer() ||
            sonosOperationGate.activeKind()?.isDisconnect == false ||
            sonosEngine.state.value.speaker != null
    }

    /**
     * One command, in either of the two forms the service uses: the media session passes
     * playerCommand/engine; local setup passes commandId/playWhenReady/sonosEngine, where a paused
     * setup cannot start playback.
     */
    fun evaluatePlayerCommand(
        playerCommand: Int = Player.COMMAND_INVALID,
        sonosTargetActive: Boolean = false,
        gate: SonosOutputOperationGate,
        engine: SonosPlaybackEngine? = null,
        commandId: Int = playerCommand,
        playWhenReady: Boolean = true,
        sonosEngine: SonosPlaybackEngine? = engine,
    ): Decision = evaluate(
        commandId in PLAYBACK_COMMANDS && playWhenReady,
        gate,
        requireNotNull(sonosEngine) { "Sonos engine ontbreekt" },
    )

    /** A message when completed local additions must not start playing, else null. */
    fun shouldRejectAddMediaItemsCompletion(
        sonosTargetActive: Boolean,
        gate: SonosOutputOperationGate,
        engine: SonosPlaybackEngine,
    ): String? = when {
        gate.isDisconnecting && !sonosTargetActive -> DISCONNECT_IN_PROGRESS
        engine.hasUncertainRemoteCleanup() -> SonosUncertainCleanupPolicy.BLOCKED_EXPLANATION
        else -> null
    }

    private fun evaluate(startsPlayback: Boolean, gate: SonosOutputOperationGate, engine: SonosPlaybackEngine): Decision = when {
        gate.isDisconnecting -> Decision(allowed = false)
        startsPlayback && engine.hasUncertainRemoteCleanup() ->
            Decision(allowed = false, userErrorMessage = SonosUncertainCleanupPolicy.BLOCKED_EXPLANATION)
        else -> ALLOWED
    }

    private const val DISCONNECT_IN_PROGRESS = "Sonos wordt nog losgekoppeld; probeer het zo opnieuw"
}
