/*
 * Shows a link field and a download button that share one text state. The state is owned by the
 * caller and passed in as inputUrlState. Typing, pasting or using the clipboard button writes to
 * that state, and YoutubeUrlExtractor trims pasted text down to a bare URL when it finds one. The
 * button trims the text, prefers an extracted URL, clears focus, empties the field, and hands the
 * link to NotificationManager.startYoutubeDownloadAsync. It stays disabled while the text is
 * blank.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.data.NotificationManager
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import com.example.beatmonkey.crystal.util.YoutubeUrlExtractor

@Composable
internal fun InputHeaderSection(
    focusManager: FocusManager,
    colors: WhiteLabelColors,
    inputUrlState: MutableState<String>,
    clipboardManager: ClipboardManager,
) {
    // Delegating to the caller's MutableState makes every write below update the shared state and
    // recompose this block; nothing is kept locally.
    var inputUrl by inputUrlState
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
        OutlinedTextField(
            value = inputUrl,
            onValueChange = { value ->
                // Pasted text that holds more than the link is reduced to the extracted URL
                val extracted = YoutubeUrlExtractor.extractUrl(value)
                if (extracted != null) {
                    val isMultiLineOrLong = value.contains("\n") ||
                        (value.trim() != extracted.url && value.length > extracted.url.length + 3)
                    if (isMultiLineOrLong) {
                        inputUrl = extracted.url
                    } else {
                        // Small differences are kept as they are, so ordinary typing and a stray
                        // character or two are not rewritten under the cursor.
                        inputUrl = value
                    }
                } else {
                    // No link was found, so the text is kept exactly as entered and the user can
                    // go on typing a partial address.
                    inputUrl = value
                }
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("YouTube URL icing în pastă aici …", color = colors.ink3) },
            leadingIcon = {
                Box(
                    modifier = Modifier.size(30.dp).background(colors.paper, CircleShape).border(1.dp, colors.chipBorder.copy(alpha = 0.62f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "🍰", fontSize = 14.sp)
                }
            },
            trailingIcon = {
                IconButton(
                    onClick = {
                        val clipboardText = clipboardManager.getText()?.text ?: ""
                        val extractedClip = YoutubeUrlExtractor.extractUrl(clipboardText)
                        if (extractedClip != null) {
                            // The clipboard button replaces the whole field rather than inserting
                            // at the cursor. An empty or non-text clipboard becomes "" and so
                            // clears the field.
                            inputUrl = extractedClip.url
                        } else {
                            // Clipboard text with no recognisable link is still copied in whole,
                            // so the user can see what was pasted and edit it.
                            inputUrl = clipboardText
                        }
                    },
                    modifier = Modifier.size(34.dp),
                ) {
                    Icon(Icons.Default.ContentPaste, contentDescription = null, tint = colors.ink, modifier = Modifier.size(18.dp))
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedTextColor = colors.ink,
                focusedTextColor = colors.ink,
                focusedBorderColor = colors.ink,
                unfocusedBorderColor = colors.chipBorder.copy(alpha = 0.45f),
                focusedContainerColor = colors.paper2.copy(alpha = 0.55f),
                unfocusedContainerColor = colors.paper2.copy(alpha = 0.35f),
                cursorColor = colors.ink,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        )
        Spacer(Modifier.height(10.dp))
        // The button is enabled only when inputUrl is not blank, and the click handler checks
        // blankness again after trimming and extraction before it acts.
        Button(
            onClick = {
                var finalUrl = inputUrl.trim()
                val extracted = YoutubeUrlExtractor.extractUrl(finalUrl)
                if (extracted != null && extracted.url != null) {
                    // An extracted URL takes the place of the trimmed text. Otherwise the trimmed
                    // input is sent as it is.
                    finalUrl = extracted.url
                }
                if (finalUrl.isNotBlank()) {
                    focusManager.clearFocus()
                    // Clearing the field before starting the download means a second tap finds
                    // blank text and the disabled button, so the same link is not submitted twice.
                    inputUrl = ""
                    NotificationManager.startYoutubeDownloadAsync(finalUrl)
                }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            enabled = inputUrl.isNotBlank(),
            shape = RoundedCornerShape(23.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.ink,
                contentColor = colors.onInk,
                disabledContainerColor = colors.paper2,
                disabledContentColor = colors.ink3,
            ),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(8.dp))
                Text(text = "descarcă pe telefon", fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
            }
        }
    }
}
