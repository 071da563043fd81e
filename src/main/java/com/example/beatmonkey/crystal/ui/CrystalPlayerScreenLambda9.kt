/*
 * Wraps every argument of the player screen content in one object that Compose can call. Each call
 * forwards the captured values, in their original order, to CrystalPlayerScreenContent, which draws
 * CrystalPlayerScreen. Nothing is computed here, so the result depends entirely on the captured
 * snapshot.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor

/**
 * Fields are read-only and fixed at construction, so a new instance is needed for new player
 * values; mask, mask1 and mask2 go through unchanged.
 */
class CrystalPlayerScreenLambda9(
    private val item: LivesetItem,
    private val flag: Boolean,
    private val positionMs: Long,
    private val durationMs: Long,
    private val onAction: () -> Unit,
    private val onSeek: Function1<Float, Unit>,
    private val onRetry: () -> Unit,
    private val onShare: () -> Unit,
    private val onSave: () -> Unit,
    private val onDelete: () -> Unit,
    private val onRename: () -> Unit,
    private val liked: Boolean,
    private val onLike: () -> Unit,
    private val presets: List<PinItem>,
    private val onPreset: () -> Unit,
    private val viewModel: LivesetViewModel,
    private val shuffle: Boolean,
    private val onSkip: () -> Unit,
    private val audioProcessor: ProjectMAudioProcessor,
    private val modifier: Modifier,
    private val mask: Int,
    private val mask1: Int,
    private val mask2: Int
) {
    @Composable
    operator fun invoke() {
        // Argument order must match CrystalPlayerScreenContent's parameters exactly, since several
        // neighbouring parameters share a type and a swap would still compile.
        CrystalPlayerScreenContent(
            item,
            flag,
            positionMs,
            durationMs,
            onAction,
            onSeek,
            onRetry,
            onShare,
            onSave,
            onDelete,
            onRename,
            liked,
            onLike,
            presets,
            onPreset,
            viewModel,
            shuffle,
            onSkip,
            audioProcessor,
            modifier,
            mask,
            mask1,
            mask2
        )
    }
}

// The player screen (CrystalPlayerScreen's parameters in order, then its modifier); the masks are unused.
@Composable
internal fun CrystalPlayerScreenContent(
    item: LivesetItem, flag: Boolean, positionMs: Long, durationMs: Long, onAction: () -> Unit, onSeek: (Float) -> Unit,
    onRetry: () -> Unit, onShare: () -> Unit, onSave: () -> Unit, onDelete: () -> Unit, onRename: () -> Unit, liked: Boolean,
    onLike: () -> Unit, presets: List<PinItem>, onPreset: () -> Unit, viewModel: LivesetViewModel, shuffle: Boolean,
    onSkip: () -> Unit, audioProcessor: ProjectMAudioProcessor, modifier: Modifier, mask: Int = 0, mask1: Int = 0, mask2: Int = 0,
) = CrystalPlayerScreen(
    item, flag, positionMs, durationMs, onAction, onSeek, onRetry, onShare, onSave, onDelete, onRename, liked, onLike,
    presets, onPreset, viewModel, shuffle, onSkip, audioProcessor, modifier,
)
