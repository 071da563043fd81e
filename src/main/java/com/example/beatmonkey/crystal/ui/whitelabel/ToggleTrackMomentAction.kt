/*
 * Click callback that captures everything needed to add or remove a row's track from moments, then
 * forwards it by name to toggleTrackMomentInSetDetail when invoked. It does no work of its own.
 * All plain values are fixed at construction, so an instance kept after the screen changes passes
 * the values it was built with.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel

/**
 * Добавить/убрать трек строки из моментов.
 */
internal class ToggleTrackMomentAction(
    private val row: SetTrackRowModel,
    private val effectiveMomentSetId: String,
    private val resolvedLiveset: LivesetItem,
    private val matchedFavoriteTrack: LivesetItem?,
    private val resolvedOfflineTrack: LivesetItem?,
    private val isCurrentSet: Boolean,
    private val currentPlayingSet: LivesetItem?,
    private val crateItem: CrateItem,
    private val viewModel: LivesetViewModel,
    private val albumId: String?,
    private val resolvedSongFallbackState: MutableState<LivesetItem?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // resolvedSongFallbackState is passed as the MutableState holder rather than its value, so
        // the callee sees whatever value is current at click time.
        toggleTrackMomentInSetDetail(
            effectiveMomentSetId = effectiveMomentSetId,
            resolvedLiveset = resolvedLiveset,
            matchedFavoriteTrack = matchedFavoriteTrack,
            resolvedOfflineTrack = resolvedOfflineTrack,
            isCurrentSet = isCurrentSet,
            currentPlayingSet = currentPlayingSet,
            crateItem = crateItem,
            viewModel = viewModel,
            albumId = albumId,
            resolvedSongFallbackState = resolvedSongFallbackState,
            context = context,
            row = row
        )
    }
}
