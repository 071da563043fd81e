/*
 * Draws a text button that closes the manual map dialog and empties the URL field without sending
 * anything.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Closes the manual map dialog and clears the input.
@Composable
internal fun ManualMapCancelButton(
  showManualMapDialog: MutableState<Boolean>,
  manualUrl: MutableState<String>,
  content: @Composable RowScope.() -> Unit,
) {
  // Remembered without keys, so the lambda keeps the state holders from the first composition.
  val onClick = remember {
    {
      // The input is cleared as well, so the dialog opens empty the next time.
      showManualMapDialog.value = false
      manualUrl.value = ""
    }
  }
  TextButton(onClick = onClick, content = content)
}
