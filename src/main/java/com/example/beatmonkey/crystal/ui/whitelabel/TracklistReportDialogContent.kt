/*
 * Renders a tracklist report dialog body: a form for choosing a report kind and writing a note
 * when no artist check result is given, otherwise an explanation built from that result. All
 * values live in caller-owned MutableState holders, and status, written elsewhere, shows under
 * either view.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TracklistReportDialogContent(
    issue: ArtistCheck?,
    kind: MutableState<String>,
    note: MutableState<String>,
    status: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (issue == null) {
            // Each option is selected when kind equals its key and its lambda writes that key, so
            // the two keys exclude each other.
            ReportOption("The tracklist is wrong", kind.value == "wrong") { kind.value = "wrong" }
            ReportOption("There is no tracklist", kind.value == "missing") { kind.value = "missing" }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = note.value,
                onValueChange = { note.value = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("What should happen?") },
                maxLines = 4,
            )
            Spacer(Modifier.height(6.dp))
            Text("BeatMonkey checks the artist first, then searches all sources.")
        } else {
            Text(issue.summary())
            Spacer(Modifier.height(6.dp))
            // A non-null suggested offers the artist from the title, while null asks the user to
            // fix the artist first.
            Text(
                if (issue.suggested != null) {
                    "A tracklist search needs the right artist. Use the artist found in the title?"
                } else {
                    "This artist is ambiguous. Fix the artist on the set page first, then report again."
                }
            )
            if (issue.suggested != null) {
                Spacer(Modifier.height(6.dp))
                Text("The artist in your library is updated as well.")
            }
        }
        // An empty status hides the spacer too, leaving no gap.
        if (status.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(status.value)
        }
    }
}
