/*
 * Renders one resume card of a lazy row by its position. It resolves the card's vinyl album id
 * from its set id through the view model. It wraps both click callbacks so each one receives this
 * card.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.beatmonkey.crystal.ui.LivesetViewModel

/** One card in the On the Turntable row: takes the item at [index] from [items] and renders it as a [ResumeCard]. */
@Composable
internal fun LazyItemScope.OnTheTurntableCardItem(
    index: Int,
    items: List<ResumeCardItem>,
    viewModel: LivesetViewModel,
    onCardClick: (ResumeCardItem) -> Unit,
    onPlayPauseClick: (ResumeCardItem) -> Unit,
) {
    // The index must lie within items, or the list lookup throws.
    val card = items[index]
    val vinylAlbumId = rememberVinylAlbumId(card.set.id, viewModel)
    ResumeCard(
        item = card,
        onCardClick = { onCardClick(card) },
        onPlayPauseClick = { onPlayPauseClick(card) },
        vinylAlbumId = vinylAlbumId,
    )
}
