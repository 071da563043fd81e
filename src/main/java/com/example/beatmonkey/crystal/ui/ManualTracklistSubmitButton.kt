/*
 * Draws a text button that submits the manual tracklist URL, if there is one. Every click then
 * closes the dialog and empties the input, whether or not anything was sent.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Submits the trimmed manual URL (if any), then closes the dialog and clears the input.
@Composable
internal fun ManualTracklistSubmitButton(
  onManualTracklistSubmit: ((String) -> Unit)?,
  manualUrl: MutableState<String>,
  showManualMapDialog: MutableState<Boolean>,
  content: @Composable RowScope.() -> Unit,
) {
  // Keyed on the callback so that a new submit handler replaces the old lambda. The state holders
  // are read when the button is clicked.
  val onClick = remember(onManualTracklistSubmit) {
    {
      val url = manualUrl.value.trim()
      // Input with only whitespace, such as "  ", trims to empty and is not sent. Nothing is sent
      // either when no callback is given.
      if (url.isNotBlank() && onManualTracklistSubmit != null) {
        onManualTracklistSubmit.invoke(url)
      }
      showManualMapDialog.value = false
      manualUrl.value = ""
    }
  }
  TextButton(onClick = onClick, content = content)
}
