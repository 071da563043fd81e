/*
 * Offers one icon button that either clears or fills the shared inputUrl state. Text present
 * clears it to ""; empty state pastes clipboard text, preferring YoutubeUrlExtractor's URL, and
 * the write flips the button to clear on recomposition.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import com.example.beatmonkey.crystal.util.YoutubeUrlExtractor

internal class PasteButtonContent(
    private val clipboardManager: ClipboardManager,
    private val inputUrl: MutableState<String>,
    private val colors: WhiteLabelColors,
) {
    @Composable
    operator fun invoke() {
        // This tests for empty, not blank, so an input of just " " still shows the clear button.
        if (inputUrl.value.isNotEmpty()) {
            IconButton(onClick = remember { { inputUrl.value = "" } }) {
                ClearIconContent(colors = colors).invoke()
            }
        } else {
            // Keyed on clipboardManager, so the paste lambda is rebuilt whenever a different
            // manager is passed in.
            IconButton(onClick = remember(clipboardManager) {
                {
                    val clipText = clipboardManager.getText()?.text
                    // Missing or blank clipboard text leaves inputUrl unchanged, so the paste icon
                    // stays.
                    if (!clipText.isNullOrBlank()) {
                        // Prefer the extracted video URL, fall back to the trimmed clipboard text
                        val url =
                            YoutubeUrlExtractor.extractUrl(clipText.trim())?.url ?: clipText.trim()
                        inputUrl.value = url
                    }
                }
            }) {
                ContentPasteIconContent(colors = colors).invoke()
            }
        }
    }
}
