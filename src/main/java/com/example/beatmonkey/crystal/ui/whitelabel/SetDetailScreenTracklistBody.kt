/*
 * Lays out the body of the add-tracklist dialog as a column: a line of explanation, the item's raw
 * title, and a single-line text field. The field reads and writes the caller's MutableState, so
 * its text lives outside this composable. Code elsewhere can read or reset it.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

@Composable
internal fun SetDetailScreenTracklistBody(
    colors: WhiteLabelColors,
    item: CrateItem,
    manualTracklistInput: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            stringResource(R.string.wl_set_add_tl_body),
            color = colors.ink2,
            style = WLType.body,
        )
        // Shows item.rawTitle unchanged, in the timecode style and full ink colour, so it stands
        // out from the secondary-coloured explanation above it.
        Text(
            item.rawTitle,
            color = colors.ink,
            style = WLType.timecode,
        )
        // This is a controlled field. Each edit is written to manualTracklistInput and shown on
        // the next recomposition; without that write, the text would never change. The unfocused
        // border is chipBorder at half opacity and turns full ink on focus.
        OutlinedTextField(
            value = manualTracklistInput.value,
            onValueChange = { manualTracklistInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(stringResource(R.string.wl_set_add_tl_placeholder))
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.ink,
                unfocusedTextColor = colors.ink,
                focusedBorderColor = colors.ink,
                unfocusedBorderColor = colors.chipBorder.copy(alpha = 0.5f),
            ),
        )
    }
}
