/*
 * Renders one cue card row of a lazy list by index. It wraps the play and open callbacks in
 * per-card action objects that are remembered across recompositions, then hands the card and both
 * actions to RecordBagCueCard.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class RecordBagCueCardItemsContent(
    private val items: List<RecordBagCueCardModel>,
    private val onPlayFromPosition: (String, Long) -> Unit,
    private val context: Context,
    private val onOpenSet: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index] as RecordBagCueCardModel
        // Rebuilt only when the card, the callback or the context changes, so the row otherwise
        // keeps the same action instance.
        val playTrack = remember(item, onPlayFromPosition, context) {
            RecordBagCueCardPlayAction(cueCard = item, onPlayFromPosition = onPlayFromPosition, context = context)
        }
        val openSet = remember(onOpenSet, item) {
            RecordBagCueCardOpenAction(onOpenSet = onOpenSet, cueCard = item)
        }
        RecordBagCueCard(
            card = item,
            onPlayTrack = playTrack,
            onOpenSet = openSet
        )
    }
}
