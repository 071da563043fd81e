/*
 * A text button that dismisses the add-tracklist dialog by writing to state owned by the caller.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class AddTracklistCancelButton(
    private val showAddTracklistDialog: MutableState<Boolean>,
    private val manualTracklistInput: MutableState<String>,
    private val colors: WhiteLabelColors,
) {
    @Composable
    operator fun invoke() {
        // The input is reset as well as the dialog hidden, so reopening the dialog starts empty
        // instead of showing the abandoned text. Both states belong to the caller, which reads
        // them on recomposition.
        TextButton(onClick = {
                showAddTracklistDialog.value = false
                manualTracklistInput.value = ""
            }) {
                Text(
                    text = stringResource(R.string.wl_set_add_tl_cancel),
                    color = colors.ink2,
                    style = WLType.body,
                )
            }
    }
}
