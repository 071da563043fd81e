/*
 * Renders the cancel button of the add-tracklist dialog. Tapping it hides the dialog and empties
 * the typed input, through two state holders the caller owns.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

@Composable
internal fun SetDetailScreenTextButton(
    showAddTracklistDialog: MutableState<Boolean>,
    manualTracklistInput: MutableState<String>,
    colors: WhiteLabelColors
) {
    TextButton(
        onClick = {
            // Dismiss the dialog and clear the pending input
            showAddTracklistDialog.value = false
            manualTracklistInput.value = ""
        },
    ) {
        // The label needs a RowScope receiver, and the TextButton content lambda supplies one.
        SetDetailScreenCancelLabel(colors)
    }
}
