/*
 * Shows a dialog that sets the artist and title of one track in a set, either by running a
 * recognition lookup on the audio segment where the track starts or by typing the values in.
 * Recognition runs in a coroutine on the IO dispatcher and, on success, fills the same two text
 * fields the user edits by hand, so the OK button always saves whatever the fields hold. Saving
 * goes through the view model by the row's index together with the item id, then shows a toast and
 * closes the dialog.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.isValidNavidromeAlbumId
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WLType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Dialog for setting the artist and title of one set track, by recognition or by hand. */
@Composable
private fun BoothIdentifyDialog(
    item: LivesetItem,
    row: SetTrackRowModel,
    viewModel: LivesetViewModel,
    onDismiss: () -> Unit,
) {
    // The click handlers and the toast run outside composition, where stringResource cannot be
    // called, so they read strings through this context instead.
    val context = LocalContext.current
    // This scope is tied to the dialog's composition, so closing the dialog cancels a recognition
    // that is still running.
    val scope = rememberCoroutineScope()
    val colors = LocalWhiteLabelColors.current

    // These two fields are the only values OK saves; recognition overwrites them, and the user can
    // still edit the result before confirming.
    var manualArtist by remember { mutableStateOf("") }
    var manualTitle by remember { mutableStateOf("") }
    var isRecognizing by remember { mutableStateOf(false) }
    var recognizedArtist by remember { mutableStateOf<String?>(null) }
    var recognizedTitle by remember { mutableStateOf<String?>(null) }
    // A null message hides the status line under the button.
    var statusMsg by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(
                    stringResource(R.string.wl_set_trk_kicker, row.trackNumber, row.displayTime),
                    style = WLType.kicker,
                    color = colors.pinkText,
                )
                Text(
                    stringResource(R.string.wl_set_id_sheet_title),
                    style = WLType.sectionHeader.copy(fontSize = 20.sp),
                    color = colors.ink,
                )
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Automatic identification
                Button(
                    onClick = {
                        if (!isValidNavidromeAlbumId(item.id)) {
                            // This check returns before isRecognizing is set, so the button stays
                            // enabled and only the message changes.
                            statusMsg = context.getString(R.string.wl_set_trk_identify_invalid)
                            return@Button
                        }

                        isRecognizing = true
                        statusMsg = context.getString(R.string.wl_set_trk_identify_started)

                        scope.launch {
                            try {
                                // The lookup runs off the main thread; withContext resumes on the
                                // caller's dispatcher, so the state writes below happen back on
                                // the UI side.
                                val acrMeta = withContext(Dispatchers.IO) {
                                    AcoustIdLookup.identifySegment(item.id, row.startSeconds)
                                }

                                // A hit fills both fields and clears the status line, while a null
                                // result leaves any text the user has already typed untouched.
                                if (acrMeta != null) {
                                    recognizedArtist = acrMeta.artist
                                    recognizedTitle = acrMeta.title
                                    manualArtist = acrMeta.artist
                                    manualTitle = acrMeta.title
                                    statusMsg = null
                                } else {
                                    statusMsg = "Not recognised"
                                }
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that closing the dialog stops the
                                // coroutine, rather than being caught by the general Exception
                                // handler below and shown as a failed match.
                                throw e
                            } catch (e: Exception) {
                                // Any other failure in the lookup gets the same message as a null
                                // result, so the user cannot tell the two apart.
                                statusMsg = "Not recognised"
                            } finally {
                                // This runs on success, failure and cancellation alike, so the
                                // button is always enabled again once the lookup ends.
                                isRecognizing = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isRecognizing,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.pink,
                        contentColor = Color.White,
                    ),
                ) {
                    // While a lookup runs, the button is disabled and shows a small spinner in
                    // front of its label.
                    if (isRecognizing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                        androidx.compose.foundation.layout.Spacer(Modifier.size(8.dp))
                    }
                    Text(stringResource(R.string.wl_set_id_button), style = WLType.bodySmall)
                }

                // The status text sits between the button and the fields and appears only while
                // statusMsg is non-null.
                statusMsg?.let { msg ->
                    Text(msg, style = WLType.small, color = colors.ink2)
                }

                // Manual Entry Fields
                OutlinedTextField(
                    value = manualArtist,
                    onValueChange = { manualArtist = it },
                    label = { Text("Artist", style = WLType.small) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = manualTitle,
                    onValueChange = { manualTitle = it },
                    label = { Text("Title", style = WLType.small) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val trimmedArtist = manualArtist.trim()
                    val trimmedTitle = manualTitle.trim()
                    if (trimmedArtist.isNotEmpty() && trimmedTitle.isNotEmpty()) {
                        // Pass row.index so the viewmodel edits that track.
                        viewModel.updateTracklistTrack(row.index, trimmedArtist, trimmedTitle, item.id)
                        // This point is reached only when both trimmed values are non-empty, which
                        // matches the isNotBlank rule that enables the button. For example, an
                        // artist of "  Foo " is saved and shown in the toast as "Foo".
                        Toast.makeText(context, context.getString(R.string.wl_set_id_updated, trimmedArtist, trimmedTitle), Toast.LENGTH_SHORT).show()
                        // The dialog closes only after a save; if either field is blank, clicking
                        // does nothing and the dialog stays open.
                        onDismiss()
                    }
                },
                enabled = manualArtist.isNotBlank() && manualTitle.isNotBlank(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.ink,
                    contentColor = colors.onInk,
                ),
            ) { Text("OK", style = WLType.bodyMedium) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel calls onDismiss without saving anything. Typed or recognised values live
                // in remember state, which lasts only while this dialog stays in composition.
                Text(stringResource(R.string.wl_cancel), style = WLType.bodyMedium, color = colors.ink2)
            }
        },
        containerColor = colors.sheetBg,
    )
}
