/*
 * Renders the confirm button of the DJ merge dialog, which asks the view model to merge the source
 * DJs into the target and reports the outcome in a toast. The four MutableState parameters belong
 * to the caller and are shared with it, so the spinner, dialog visibility and selection mode there
 * follow what this button writes. isMerging is set before the merge call and cleared in its
 * callback, which also closes the dialog.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

@Composable
fun MergeDjsButton(
    sources: List<DJSummary>,
    colors: WhiteLabelColors,
    viewModel: LivesetViewModel,
    target: DJSummary,
    context: Context,
    mergeSuccessMsg: String,
    mergeFailedMsg: String,
    isMerging: MutableState<Boolean>,
    showMergeDialog: MutableState<Boolean>,
    isDjSelectionMode: MutableState<Boolean>,
    selectedDjKeys: MutableState<Set<String>>,
) {
    // Delegating to the caller's states makes the assignments below write straight into those
    // shared states rather than into local copies.
    var isMerging by isMerging
    var showMergeDialog by showMergeDialog
    var isDjSelectionMode by isDjSelectionMode
    var selectedDjKeys by selectedDjKeys

    Button(
        onClick = {
            isMerging = true
            viewModel.mergeArtists(target, sources) { success, message ->
                isMerging = false
                showMergeDialog = false
                // Selection is cleared only on success, so after a failure the dialog closes but
                // the chosen DJs stay selected for a retry.
                if (success) {
                    // Bulk selection mode is left once the merge completes.
                    isDjSelectionMode = false
                    selectedDjKeys = emptySet()
                    // A null or blank message falls back to the caller's localized text; for
                    // example, message = " " shows mergeSuccessMsg.
                    Toast.makeText(
                        context,
                        (message?.takeIf { it.isNotBlank() }) ?: mergeSuccessMsg,
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    Toast.makeText(
                        context,
                        (message?.takeIf { it.isNotBlank() }) ?: mergeFailedMsg,
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        },
        enabled = !isMerging && sources.isNotEmpty(),
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.pink,
            contentColor = colors.onAccent,
        ),
    ) {
        // While isMerging is true, the button is also disabled, so the spinner replaces the label
        // and a second tap cannot start another merge; an empty source list disables it as well.
        if (isMerging) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = colors.onAccent,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                stringResource(R.string.wl_cat_djs_merge_confirm),
                style = WLType.bodyBold,
            )
        }
    }
}
