/*
 * Shows the splash screen and sets showSplash to false once the splash reports that it has
 * finished.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.Composable

internal class SplashOverlayContent(
    private val showSplash: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        SplashScreen(onFinished = { showSplash.value = false })
    }
}
