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
class CrystalPlayerScreenCall(
    private val item: LivesetItem,
    private val isPlaying: Boolean,
    private val positionMs: Long,
    private val durationMs: Long,
    private val onTogglePlayPause: () -> Unit,
    private val onSeek: Function1<Float, Unit>,
    private val onSkip15Back: () -> Unit,
    private val onSkip15Forward: () -> Unit,
    private val onPrevious: () -> Unit,
    private val onNext: () -> Unit,
    private val onCollapse: () -> Unit,
    private val isFavorite: Boolean,
    private val onToggleFavorite: () -> Unit,
    private val pins: List<PinItem>,
    private val onAddPinAtCurrentTime: () -> Unit,
    private val viewModel: LivesetViewModel,
    private val showTracklist: Boolean,
    private val onDismissTracklist: () -> Unit,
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
            isPlaying,
            positionMs,
            durationMs,
            onTogglePlayPause,
            onSeek,
            onSkip15Back,
            onSkip15Forward,
            onPrevious,
            onNext,
            onCollapse,
            isFavorite,
            onToggleFavorite,
            pins,
            onAddPinAtCurrentTime,
            viewModel,
            showTracklist,
            onDismissTracklist,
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
    item: LivesetItem, isPlaying: Boolean, positionMs: Long, durationMs: Long, onTogglePlayPause: () -> Unit, onSeek: (Float) -> Unit,
    onSkip15Back: () -> Unit, onSkip15Forward: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit, onCollapse: () -> Unit, isFavorite: Boolean,
    onToggleFavorite: () -> Unit, pins: List<PinItem>, onAddPinAtCurrentTime: () -> Unit, viewModel: LivesetViewModel, showTracklist: Boolean,
    onDismissTracklist: () -> Unit, audioProcessor: ProjectMAudioProcessor, modifier: Modifier, mask: Int = 0, mask1: Int = 0, mask2: Int = 0,
) = CrystalPlayerScreen(
    item, isPlaying, positionMs, durationMs, onTogglePlayPause, onSeek, onSkip15Back, onSkip15Forward, onPrevious, onNext, onCollapse, isFavorite, onToggleFavorite,
    pins, onAddPinAtCurrentTime, viewModel, showTracklist, onDismissTracklist, audioProcessor, modifier,
)
