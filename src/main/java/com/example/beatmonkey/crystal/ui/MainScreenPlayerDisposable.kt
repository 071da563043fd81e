/*
 * Runs when the player effect leaves composition. It records pending listening time, stops
 * listening to the controller and resets the view model's playback identity, in that order.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.session.MediaController

/**
 * Flushes the listen accumulator, removes the player listener and clears the confirmed playback identity.
 */
internal class MainScreenPlayerDisposable(
    private val controller: MediaController,
    private val listener: Player.Listener,
    private val viewModel: LivesetViewModel,
    private val listenAccumulatorDelegate: MutableState<ListenAccumulatorState>,
) : DisposableEffectResult {
    override fun dispose() {
        // Flushing comes first so the position is read while still attached; a negative position
        // is clamped to 0 before being passed with the false flag.
        flushListenAccumulator(
            viewModel, listenAccumulatorDelegate, false,
            controller.currentPosition.coerceAtLeast(0L),
        )
        controller.removeListener(listener)
        // Three nulls clear every part of the confirmed identity once no listener can report
        // playback.
        viewModel.updateConfirmedPlaybackIdentity(null, null, null)
    }
}
