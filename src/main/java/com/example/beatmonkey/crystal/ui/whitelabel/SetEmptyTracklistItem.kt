/*
 * Shows the empty-tracklist card in a lazy list item; opening only flips the shared dialog flag to
 * true.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SetEmptyTracklistItem(private val showAddTracklistDialog: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed on the state object, so the card gets the same lambda across recompositions.
        val openDialog = remember(showAddTracklistDialog) {
            { showAddTracklistDialog.value = true }
        }
        SetEmptyTracklistCard(onOpenAdd = openDialog)
    }
}
