/*
 * Draws the confirm button of the add-tracklist dialog and performs the submission when it is
 * pressed. The playing set is handed to the view model. Any other set is handled by a coroutine on
 * the captured scope that submits the text, then loads the tracklist into localTracklist, or bumps
 * tracklistReloadTick when loading yields nothing. The dialog closes and the field clears
 * immediately, before any coroutine finishes.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirm button of the "add tracklist" dialog
public class AddTracklistConfirmButton(
    public val manualTracklistInput: MutableState<String>,
    public val isCurrentSet: Boolean,
    public val viewModel: LivesetViewModel,
    public val resolvedLiveset: LivesetItem,
    public val context: Context,
    public val scope: CoroutineScope,
    public val albumId: String?,
    public val localTracklist: MutableState<TracklistResponse?>,
    public val tracklistReloadTick: MutableIntState,
    public val showAddTracklistDialog: MutableState<Boolean>,
    public val colors: WhiteLabelColors,
) {
    /**
     * Must run inside a composition, because the label reads its text through stringResource.
     */
    @Composable
    public fun invoke() {
        // Input such as "  abc  " is submitted as "abc". Blank text skips submission but still
        // falls through to closing the dialog and clearing the field.
        TextButton(onClick = {
            val trimmed = manualTracklistInput.value.trim()
            if (trimmed.isNotBlank()) {
                // For the playing set no local tracklist state is touched here.
                if (isCurrentSet) {
                    viewModel.submitManualTracklistUrl(resolvedLiveset.id, trimmed, resolvedLiveset)
                    // Duration 0 is Toast.LENGTH_SHORT. The confirmation shows as soon as the view
                    // model call returns, whatever that call's outcome.
                    Toast.makeText(context, context.getString(R.string.wl_set_add_tl_submitted), 0).show()
                } else {
                    // Not the playing set: submit and reload the tracklist locally
                    scope.launch {
                        // trimmed is a local copy, so clearing manualTracklistInput afterwards
                        // cannot change what this coroutine submits.
                        val tracklistUrl = submitManualTracklistIsolated(resolvedLiveset, trimmed)
                        // A null URL means no tracklist can be loaded, so the coroutine ends after
                        // the failure toast.
                        if (tracklistUrl == null) {
                            Toast.makeText(context, context.getString(R.string.wl_set_add_tl_failed), 0).show()
                            return@launch
                        }
                        Toast.makeText(context, context.getString(R.string.wl_set_add_tl_submitted), 0).show()
                        // The copy carries the new URL without altering resolvedLiveset itself.
                        val response = loadSetTracklistIsolated(context, resolvedLiveset.copy(tracklistUrl = tracklistUrl), albumId)
                        if (response != null) {
                            // A loaded response replaces the local tracklist directly. Otherwise
                            // the tick goes up by one, for example from 3 to 4.
                            localTracklist.value = response
                        } else {
                            // Bump the tick so the screen reloads the tracklist
                            tracklistReloadTick.intValue = tracklistReloadTick.intValue + 1
                        }
                    }
                }
            }
            showAddTracklistDialog.value = false
            manualTracklistInput.value = ""
        }) {
            // The label uses pinkText from the captured colors and the bodyBold style.
            Text(
                text = stringResource(R.string.wl_set_add_tl_confirm),
                color = colors.pinkText,
                style = WLType.bodyBold,
            )
        }
    }
}
