/*
 * Shows an instruction line above a single-line outlined text field for a set's URL or path, with
 * the field bound to a MutableState owned by the caller. The field both reads and writes that
 * state, so the caller sees every edit without a separate callback. Colours come from the theme:
 * white text, a cyan cursor, focused border and label, and a faint white border when unfocused.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.CrystalCyan
import com.example.beatmonkey.crystal.ui.theme.GlassWhiteSecondary

@Composable
private fun ManualUrlField(
    manualUrl: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "Voer een 1001Tracklists URL of pad in voor deze set:",
            style = MaterialTheme.typography.bodySmall,
            color = GlassWhiteSecondary,
            modifier = Modifier.padding(bottom = 12.dp)
        )
        OutlinedTextField(
            value = manualUrl.value,
            onValueChange = { manualUrl.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("1001Tracklists URL of pad") },
            placeholder = { Text("Bijv. /tracklist/xyz") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = CrystalCyan,
                focusedBorderColor = CrystalCyan,
                unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
                focusedLabelColor = CrystalCyan
            )
        )
    }
}
