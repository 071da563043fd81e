/*
 * Asks the view model for a recording share URL at the track's timestamp. It then builds a text
 * with the time, set name, artist, title and that URL, and opens the system share chooser. Any
 * other failure shows one fixed long toast.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.example.beatmonkey.crystal.data.LivesetItem
import java.util.concurrent.CancellationException

private suspend fun shareTrack(
    track: TracklistTrack,
    viewModel: LivesetViewModel?,
    currentSet: LivesetItem?,
    setId: String,
    effectiveSetName: String,
    context: Context
) {
    try {
        // The require failure and the exceptions below are all caught by the generic handler, so
        // their messages never reach the user.
        require(track.hasValidTimestamp) { "Tijdstip onbekend" }
        val vm = viewModel ?: throw IllegalStateException("Niet ingelogd")
        // Uses the caller's setId when no current set is known.
        val shareSetId = currentSet?.id ?: setId
        val url = vm.createRecordingShareUrl(shareSetId, track.timestamp)
            ?: throw IllegalStateException("Niet ingelogd")

        val shareText = "🎵 Om ${track.displayTime} in $effectiveSetName\n${track.artist} - ${track.title}\n\n$url\n\n#BeatMonkey"
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        context.startActivity(Intent.createChooser(sendIntent, "Deel via"))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing a failure
        // toast.
        throw e
    } catch (e: Exception) {
        Toast.makeText(
            context, "Delen mislukt. Controleer opname, tijd en toegang.", Toast.LENGTH_LONG
        ).show()
    }
}
