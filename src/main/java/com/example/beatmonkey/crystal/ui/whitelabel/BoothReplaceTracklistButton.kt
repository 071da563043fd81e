/*
 * Builds the confirm button for the replace-tracklist dialog. On click it trims the typed URL and
 * submits it if anything remains. It then always closes the dialog and clears the input, so the
 * next opening starts empty.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal fun boothReplaceTracklistButton(
    replaceTracklistInputState: MutableState<String>,
    viewModel: LivesetViewModel,
    currentSet: LivesetItem,
    context: Context,
    showReplaceTracklistDialogState: MutableState<Boolean>,
    dialogColors: WhiteLabelColors,
): @Composable () -> Unit = {
    TextButton(
        onClick = {
            val url = replaceTracklistInputState.value.trim()
            if (url.isNotBlank()) {
                // Whitespace-only input such as "  " trims to empty and is skipped, yet the dialog
                // still closes.
                viewModel.submitManualTracklistUrl(currentSet.id, url, currentSet)
                // The toast confirms only that the URL was handed to the view model, not whether
                // it was accepted.
                Toast.makeText(context, context.getString(R.string.wl_set_add_tl_submitted), Toast.LENGTH_SHORT).show()
            }
            showReplaceTracklistDialogState.value = false
            replaceTracklistInputState.value = ""
        },
        content = boothTracklistConfirmText(dialogColors),
    )
}
