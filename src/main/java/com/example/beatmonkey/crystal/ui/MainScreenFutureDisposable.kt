/*
 * Releases the controller future on disposal: Media3 releases the controller if the future has
 * completed, or cancels the pending connection otherwise.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture

/** controllerFuture freigeben. */
internal class MainScreenFutureDisposable(
    private val future: ListenableFuture<MediaController>,
) : DisposableEffectResult {
    override fun dispose() { MediaController.releaseFuture(future) }
}
