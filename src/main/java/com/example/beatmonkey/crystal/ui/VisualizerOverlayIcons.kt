/*
 * Holds three composable lambdas created once when the object initializes, so callers reuse the
 * same instances on every recomposition instead of allocating new ones. Each is wrapped by
 * composableLambdaInstance and cast to the Composer/Int function type that composable content
 * parameters take.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.crystalCyan
import com.example.beatmonkey.crystal.ui.theme.crystalPink

// Cached composable lambdas used by the visualizer overlay.
internal object VisualizerOverlayIcons {
    /**
     * Each wrapper pairs a fixed integer key with its body, and the false argument leaves the
     * lambda untracked.
     */
    internal val keepPresetIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -942261800, 
        false, 
        keepPresetIconContent
    ) as Function2<Composer, Int, Unit>
    /**
     * This applies the same wrapping as keepPresetIcon to blockPresetIconContent, under its own
     * distinct key.
     */
    internal val blockPresetIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        440167310, 
        false, 
        blockPresetIconContent
    ) as Function2<Composer, Int, Unit>
    /**
     * Draws a 24dp shuffle icon tinted crystalCyan, and the content description labels it for
     * screen readers.
     */
    internal val nextPresetIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1400369238, 
        false, 
        @Composable { Icon(
            imageVector = Icons.Filled.Shuffle, 
            contentDescription = "Volgende preset", 
            modifier = Modifier.size(24.dp), 
            tint = crystalCyan
        ) }
    ) as Function2<Composer, Int, Unit>
}

// Content of the visualizer overlay's preset buttons: keep this preset, and never show it again.
internal val keepPresetIconContent: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Favorite, contentDescription = "Preset bewaren", modifier = Modifier.size(24.dp), tint = crystalPink)
}
internal val blockPresetIconContent: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Block, contentDescription = "Preset blokkeren", modifier = Modifier.size(24.dp), tint = crystalCyan)
}
