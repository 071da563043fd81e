/*
 * The fullscreen projectM visualizer the booth player opens: a GL surface rendered by
 * ProjectMVisualizerRenderer from the shared audio processor's PCM, with NativeVisualizerOverlay's
 * controls shown over it. The overlay is kept up to date with the current preset, the user's preset
 * state and the playlist size, and is dismissed when the visualizer leaves the composition.
 */
package com.example.beatmonkey.crystal.visualizer

import android.opengl.GLSurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.example.beatmonkey.crystal.data.PresetMode
import com.example.beatmonkey.crystal.data.UserPresetState

@Composable
fun ProjectMVisualizer(
    audioProcessor: ProjectMAudioProcessor,
    currentPresetName: String,
    presetState: UserPresetState,
    presetCount: Int,
    onToggleFavorite: (String) -> Unit,
    onBlacklistPreset: (String) -> Unit,
    onNextPreset: () -> Unit,
    onModeChange: (PresetMode) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val toggleFavorite by rememberUpdatedState(onToggleFavorite)
    val blacklistPreset by rememberUpdatedState(onBlacklistPreset)
    val nextPreset by rememberUpdatedState(onNextPreset)
    val modeChange by rememberUpdatedState(onModeChange)
    val close by rememberUpdatedState(onClose)

    val surfaceView = remember(audioProcessor) {
        GLSurfaceView(context).apply {
            setEGLContextClientVersion(3)
            setRenderer(ProjectMVisualizerRenderer(audioProcessor, context.applicationContext))
        }
    }
    val overlay = remember(surfaceView) {
        NativeVisualizerOverlay(
            context,
            surfaceView,
            { toggleFavorite(it) },
            { blacklistPreset(it) },
            { nextPreset() },
            { modeChange(it) },
            { close() },
        )
    }

    AndroidView(factory = { surfaceView }, modifier = modifier)

    LaunchedEffect(overlay, currentPresetName, presetState, presetCount) {
        overlay.updateState(currentPresetName, presetState, presetCount)
    }

    DisposableEffect(surfaceView, overlay) {
        surfaceView.onResume()
        // The popup needs its anchor attached to a window, which happens after this frame.
        surfaceView.post { overlay.show() }
        onDispose {
            overlay.dismiss()
            surfaceView.onPause()
        }
    }
}
