/*
 * Keeps one staging slot each for Cast and Sonos, and drives the local player only through
 * caller-supplied callbacks. A begin call marks a slot active. When the local player can be
 * controlled, it also mutes it, records whether it was playing and pauses it. Play-when-ready
 * changes during staging update that recorded flag, or clear the slot if the target is gone. A
 * slot ends in one of two ways: clearing restores the volume only when the other slot is idle too,
 * and consuming for transfer returns the recorded flag without restoring the volume.
 */
package com.example.beatmonkey.crystal

/**
 * Tracks staging state for the Cast and Sonos targets. While a target is being staged the local
 * volume is muted and the local player paused, and the volume is restored once no target is staged.
 */
class PlaybackStagingVolumePolicy {
    private enum class Target {
        CAST,
        SONOS
    }

    /**
     * The two slots change independently, and only clearStaging looks at both, so one target's
     * staging keeps the volume muted for the other.
     */
    private val castSlot = StagingSlot()
    private val sonosSlot = StagingSlot()

    fun isStagingCastEmptyQueue(): Boolean = castSlot.active

    fun isStagingSonosEmptyQueue(): Boolean = sonosSlot.active

    fun getStagedCastPlayWhenReady(): Boolean = castSlot.playWhenReady

    fun getStagedSonosPlayWhenReady(): Boolean = sonosSlot.playWhenReady

    fun beginCastStaging(
        canControlLocalPlayer: Boolean,
        isLocalPlayWhenReady: Boolean,
        muteLocalVolume: () -> Unit,
        pauseLocalPlayer: () -> Unit
    ) = beginStaging(
        target = Target.CAST,
        canControlLocalPlayer = canControlLocalPlayer,
        isLocalPlayWhenReady = isLocalPlayWhenReady,
        muteLocalVolume = muteLocalVolume,
        pauseLocalPlayer = pauseLocalPlayer
    )

    fun beginSonosStaging(
        canControlLocalPlayer: Boolean,
        isLocalPlayWhenReady: Boolean,
        muteLocalVolume: () -> Unit,
        pauseLocalPlayer: () -> Unit
    ) = beginStaging(
        target = Target.SONOS,
        canControlLocalPlayer = canControlLocalPlayer,
        isLocalPlayWhenReady = isLocalPlayWhenReady,
        muteLocalVolume = muteLocalVolume,
        pauseLocalPlayer = pauseLocalPlayer
    )

    fun handleCastPlayWhenReadyChanged(
        playWhenReady: Boolean,
        isCastSessionAvailable: Boolean,
        pauseLocalPlayer: () -> Unit,
        restoreLocalVolume: () -> Unit
    ): Boolean = handlePlayWhenReadyChanged(
        target = Target.CAST,
        playWhenReady = playWhenReady,
        isTargetAvailable = isCastSessionAvailable,
        pauseLocalPlayer = pauseLocalPlayer,
        restoreLocalVolume = restoreLocalVolume
    )

    fun handleSonosPlayWhenReadyChanged(
        playWhenReady: Boolean,
        hasStagedSpeaker: Boolean,
        pauseLocalPlayer: () -> Unit,
        restoreLocalVolume: () -> Unit
    ): Boolean = handlePlayWhenReadyChanged(
        target = Target.SONOS,
        playWhenReady = playWhenReady,
        isTargetAvailable = hasStagedSpeaker,
        pauseLocalPlayer = pauseLocalPlayer,
        restoreLocalVolume = restoreLocalVolume
    )

    fun clearCastStaging(restoreLocalVolume: () -> Unit): Boolean = clearStaging(
        target = Target.CAST,
        restoreLocalVolume = restoreLocalVolume
    )

    fun clearSonosStaging(restoreLocalVolume: () -> Unit): Boolean = clearStaging(
        target = Target.SONOS,
        restoreLocalVolume = restoreLocalVolume
    )

    fun consumeCastPlayWhenReadyForTransfer(): Boolean = consumeForTransfer(Target.CAST)

    fun consumeSonosPlayWhenReadyForTransfer(): Boolean = consumeForTransfer(Target.SONOS)

    /**
     * Moves a staged play intent from Sonos to Cast. The Sonos flag always drops, while the Cast
     * flag is only ever set here, never cleared, and neither slot's active flag changes.
     */
    fun prepareSonosToCastHandoff(preservePlayWhenReady: Boolean) {
        sonosSlot.playWhenReady = false
        if (preservePlayWhenReady) {
            castSlot.playWhenReady = true
        }
    }

    private fun beginStaging(
        target: Target,
        canControlLocalPlayer: Boolean,
        isLocalPlayWhenReady: Boolean,
        muteLocalVolume: () -> Unit,
        pauseLocalPlayer: () -> Unit
    ) {
        val slot = slotFor(target)
        slot.active = true
        // The slot becomes active even when the local player can't be controlled, and in that case
        // nothing is muted or paused and playWhenReady keeps its previous value.
        if (!canControlLocalPlayer) {
            return
        }
        muteLocalVolume()
        // If the local player was not playing, the recorded flag is left as it was rather than set
        // to false.
        if (isLocalPlayWhenReady) {
            slot.playWhenReady = true
            pauseLocalPlayer()
        }
    }

    private fun handlePlayWhenReadyChanged(
        target: Target,
        playWhenReady: Boolean,
        isTargetAvailable: Boolean,
        pauseLocalPlayer: () -> Unit,
        restoreLocalVolume: () -> Unit
    ): Boolean {
        val slot = slotFor(target)
        // Events for a target that is not staging are ignored and report false.
        if (!slot.active) {
            return false
        }
        // Losing the target ends its staging, though the volume is restored only if the other slot
        // is also idle.
        if (!isTargetAvailable) {
            clearStaging(target, restoreLocalVolume)
            return false
        }
        // The latest event wins: true records play and pauses the local player again, and false
        // records no play.
        if (playWhenReady) {
            slot.playWhenReady = true
            pauseLocalPlayer()
        } else {
            slot.playWhenReady = false
        }
        return true
    }

    private fun clearStaging(target: Target, restoreLocalVolume: () -> Unit): Boolean {
        val slot = slotFor(target)
        slot.active = false
        slot.playWhenReady = false
        // For example, with Cast and Sonos both active, clearing Cast returns false and leaves the
        // volume muted. Clearing Sonos afterwards restores it and returns true.
        if (otherSlotFor(target).active) {
            return false
        }
        restoreLocalVolume()
        return true
    }

    private fun consumeForTransfer(target: Target): Boolean {
        val slot = slotFor(target)
        // The flag is read before the reset so the transfer gets the staged value. No volume
        // callback runs here, so the local volume stays as it was.
        val shouldPlay = slot.playWhenReady
        slot.active = false
        slot.playWhenReady = false
        return shouldPlay
    }

    private fun slotFor(target: Target): StagingSlot = when (target) {
        Target.CAST -> castSlot
        Target.SONOS -> sonosSlot
    }

    private fun otherSlotFor(target: Target): StagingSlot = when (target) {
        Target.CAST -> sonosSlot
        Target.SONOS -> castSlot
    }

    /**
     * Fields are changed in place, and each slot instance lasts as long as the policy.
     */
    private data class StagingSlot(
        var active: Boolean = false,
        var playWhenReady: Boolean = false
    )
}
