/*
 * Shows a dialog that lets the user report a missing or wrong tracklist. If the server refuses the
 * report because of the song's artist, the dialog switches into an artist-fix mode. The composable
 * keeps all dialog state in remembered MutableState objects and hands them to submit and
 * applyArtist, which launch coroutines on the composition's scope and write their results back
 * into that state. submit builds the report body and calls sendReport, which turns the HTTP
 * response into a ReportOutcome; a 409 with a parseable body fills blocked and flips the dialog.
 * applyArtist calls fixArtist and, only when the save succeeds, clears blocked and runs submit
 * again with the same inputs.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.util.DownloadAuthHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Dialog to report a white-label tracklist that is missing or wrong.
 */
@Composable
fun TracklistReportDialog(
    albumId: String?,
    songId: String,
    artist: String,
    album: String,
    title: String,
    positionMs: Long,
    wrong: Boolean,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The first choice comes from wrong, and remember keeps the user's later pick across
    // recompositions even if wrong changes.
    val kind = remember { mutableStateOf(if (wrong) "wrong" else "missing") }
    val note = remember { mutableStateOf("") }
    // True while a request runs; it disables both buttons and blocks outside dismissal, so the
    // coroutine can finish and write its result.
    val sending = remember { mutableStateOf(false) }
    // Set when the server rejects the report because of the artist (HTTP 409).
    val blocked = remember { mutableStateOf<ArtistCheck?>(null) }
    // Progress text for the artist save; it is only shown in the artist-fix branch.
    val status = remember { mutableStateOf("") }
    // Reading the state once into a local lets the branches below smart-cast it to non-null and
    // makes the title, body and buttons agree on one value.
    val issue = blocked.value

    AlertDialog(
        onDismissRequest = { if (!sending.value) onDismiss() },
        title = { Text(if (issue != null) "Artist first" else "Report tracklist") },
        text = {
            Column {
                if (issue != null) {
                    if (issue.looksLikeLowercase) {
                        // Picks the name to save: the casing suggestion if there is one, else the
                        // first server fix suggestion, else the expected artist, so the text
                        // always has a value. The confirm button computes the same chain, so the
                        // shown and saved names match.
                        val fix = ArtistCheckPayload.casingSuggestion(
                            issue.detectedArtist, issue.expectedArtist)
                                ?: issue.fixSuggestions.firstOrNull() ?: issue.expectedArtist
                        Text(ArtistCheckPayload.casingMessage(issue.detectedArtist, fix))
                        Text("Save this capitalization, then we redo the tracklist search:")
                        Text(fix, fontWeight = FontWeight.SemiBold)
                    } else {
                        Text(ArtistCheckPayload.blockMessage(issue.detectedArtist, issue.expectedArtist))
                        Text("Fix the artist first, then we redo the tracklist search:")
                        // With no suggestions the expected artist is shown alone; otherwise each
                        // suggestion is listed as a bullet.
                        if (issue.fixSuggestions.isEmpty()) {
                            Text(issue.expectedArtist, fontWeight = FontWeight.SemiBold)
                        } else {
                            issue.fixSuggestions.forEach { suggestion ->
                                Text("• $suggestion", fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                    Text("Your music player tags use the artist field. Please fix the artist first.")
                    if (status.value.isNotBlank()) Text(status.value)
                } else {
                    Text("We searched our Sam Sample player again and still have no tracklist.")
                    Text("Is the tracklist missing, or is the tracklist wrong?")
                    // Both options share kind, so selecting one deselects the other; the stored
                    // string is what submit sends as the problem kind.
                    ReportOption(
                        label = "Tracklist is missing",
                        selected = kind.value == "missing",
                        onClick = { kind.value = "missing" })
                    ReportOption(
                        label = "Tracklist is wrong",
                        selected = kind.value == "wrong",
                        onClick = { kind.value = "wrong" })
                    OutlinedTextField(
                        value = note.value,
                        onValueChange = { note.value = it },
                        label = { Text("Optional note") },
                        singleLine = false,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !sending.value) {
                Text(if (issue != null) "Close" else stringResource(R.string.wl_cancel))
            }
        },
        confirmButton = {
            when {
                // No block yet: the confirm button sends the report with the current kind and
                // note.
                issue == null -> {
                    TextButton(
                        onClick = {
                            submit(scope, sending, context, albumId, songId,
                                artist, album, positionMs, onDismiss, kind, note, blocked)
                        },
                        enabled = !sending.value
                    ) { Text("Look again") }
                }
                // Only casing problems get a save button; any other artist block leaves just the
                // Close button, since the else branch adds nothing.
                issue.looksLikeLowercase -> {
                    val casing = ArtistCheckPayload.casingSuggestion(
                        issue.detectedArtist, issue.expectedArtist)
                            ?: issue.fixSuggestions.firstOrNull() ?: issue.expectedArtist
                    TextButton(
                        onClick = {
                            applyArtist(scope, sending, status, context, albumId, songId, title, blocked,
                                artist, album, positionMs, onDismiss, kind, note, casing)
                        },
                        enabled = !sending.value
                    ) { Text("Save artist") }
                }
                else -> {}
            }
        }
    )
}

@Composable
internal fun ReportOption(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is clickable with the same handler as the radio button, so tapping the label
    // also selects the option.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick
        )
        Text(label)
    }
}

private fun submit(
    scope: kotlinx.coroutines.CoroutineScope,
    sending: MutableState<Boolean>,
    context: Context,
    albumId: String?,
    songId: String,
    artist: String,
    album: String,
    positionMs: Long,
    onDismiss: () -> Unit,
    kind: MutableState<String>,
    note: MutableState<String>,
    blocked: MutableState<ArtistCheck?>
) {
    // Set before launching so the buttons disable on the recomposition right after the tap, which
    // keeps a second request from starting while this one runs.
    sending.value = true
    scope.launch {
        // Integer division truncates the playback position to whole seconds, for example 95700 ms
        // becomes 95.
        val body = TracklistReport.body(
            kind = kind.value,
            note = note.value,
            albumId = albumId,
            songId = songId,
            artist = artist,
            album = album,
            positionSeconds = positionMs / 1000
        )
        // Every branch resets sending. Only Sent closes the dialog; ArtistBlocked keeps it open in
        // artist-fix mode, and Failed keeps the form so the user can retry.
        when (val outcome = sendReport(context, body)) {
            is ReportOutcome.Sent -> {
                sending.value = false
                toast(context, "Thanks! We are searching for the tracklist again.")
                onDismiss()
            }
            is ReportOutcome.ArtistBlocked -> {
                sending.value = false
                blocked.value = outcome.check
            }
            ReportOutcome.Failed -> {
                sending.value = false
                toast(context, "Report failed. Check your connection and login.")
            }
        }
    }
}

/**
 * Saves the chosen artist spelling, then reports again on success. It carries all of submit's
 * arguments so the repeated report uses the same kind, note, position and callbacks.
 */
private fun applyArtist(
    scope: kotlinx.coroutines.CoroutineScope,
    sending: MutableState<Boolean>,
    status: MutableState<String>,
    context: Context,
    albumId: String?,
    songId: String,
    title: String,
    blocked: MutableState<ArtistCheck?>,
    artist: String,
    album: String,
    positionMs: Long,
    onDismiss: () -> Unit,
    kind: MutableState<String>,
    note: MutableState<String>,
    fixed: String
) {
    sending.value = true
    status.value = "Saving artist…"
    scope.launch {
        // Suspends while fixArtist runs on the IO dispatcher; the state writes after it resume on
        // the scope's own context.
        val saved = fixArtist(context, albumId, songId, fixed, title)
        // Reset before calling submit, because submit sets it back to true itself; on failure this
        // re-enables the buttons.
        sending.value = false
        if (saved) {
            // Clearing the block switches the dialog back to the report layout while the repeated
            // report runs; if that report gets a 409 again, blocked is set anew.
            blocked.value = null
            status.value = "Artist set to $fixed — starting the search…"
            submit(scope, sending, context, albumId, songId, artist, album,
                positionMs, onDismiss, kind, note, blocked)
        } else {
            status.value = ""
            toast(context, "Could not save the artist. Try again.")
        }
    }
}

/**
 * Long-duration toast used for both the success and the failure messages from submit and
 * applyArtist.
 */
private fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

/** Posts the report and maps the response to an outcome. */
private suspend fun sendReport(
    context: Context,
    body: Map<String, Any?>
): ReportOutcome = withContext(Dispatchers.IO) {
    // Any exception becomes Failed, so callers never see network or parsing errors, only an
    // outcome.
    try {
        val prefs = PreferencesManager(context)
        // The stored JWT is formatted into a bearer header value; a blank result means no login,
        // so no request is made.
        val token = DownloadAuthHelper.formatBearerToken(prefs.getJwtTokenAsync())
        if (token.isBlank()) return@withContext ReportOutcome.Failed
        @Suppress("UNCHECKED_CAST")
        val response = RetrofitClient.discoveryApiService.reportTracklist(token, body.filterValues { it != null } as Map<String, Any>)
        when {
            response.isSuccessful -> ReportOutcome.Sent
            // A 409 signals an artist conflict, and its error body is parsed into an ArtistCheck.
            // An unreadable body falls back to Failed, so the dialog never enters artist mode
            // without data.
            response.code() == 409 -> {
                val check = ArtistCheckPayload.parse(response.errorBody()?.string())
                if (check != null) ReportOutcome.ArtistBlocked(check) else ReportOutcome.Failed
            }
            else -> ReportOutcome.Failed
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation working; without it the generic catch below
        // would swallow the cancellation and return Failed. On the JVM, Kotlin's
        // CancellationException is this same Java type.
        throw e
    } catch (e: Exception) {
        ReportOutcome.Failed
    }
}

/** Saves the corrected artist for the song. */
private suspend fun fixArtist(
    context: Context,
    albumId: String?,
    songId: String,
    artist: String,
    title: String
): Boolean = withContext(Dispatchers.IO) {
    // Returns true only for a successful HTTP response; a blank token, an error code or an
    // exception all give false.
    try {
        val prefs = PreferencesManager(context)
        val token = DownloadAuthHelper.formatBearerToken(prefs.getJwtTokenAsync())
        if (token.isBlank()) return@withContext false
        // A null albumId is left out of the body (the JSON then has no album_id).
        @Suppress("UNCHECKED_CAST")
        val response = RetrofitClient.discoveryApiService.fixArtist(
            token,
            mapOf(
                "album_id" to albumId,
                "song_id" to songId,
                "artist" to artist,
                "title" to title
            ).filterValues { it != null } as Map<String, Any>
        )
        response.isSuccessful
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
}
