/*
 * Builds a share link that starts the recording at a given second and opens the system share
 * chooser with a Dutch message naming the set, the time label and the link. Any failure shows a
 * long toast instead.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.example.beatmonkey.crystal.data.LivesetItem

import java.util.concurrent.CancellationException

internal suspend fun shareWithTime(
    viewModel: LivesetViewModel?,
    currentSet: LivesetItem,
    currentSecs: Long,
    context: Context,
    timeStr: String
) {
    try {
        // No view model or no share URL is treated as not being logged in
        val vm = viewModel ?: throw IllegalStateException("Niet ingelogd")
        // The view model gets only the seconds value, and timeStr is used only in the message, so
        // nothing here checks that the two match.
        val shareUrl = vm.createRecordingShareUrl(currentSet.id, currentSecs)
        if (shareUrl != null) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "Luister naar ${currentSet.title} vanaf $timeStr!\n\n$shareUrl")
            }
            context.startActivity(Intent.createChooser(intent, "Deel via"))
        } else throw IllegalStateException("Niet ingelogd")
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch, so a cancelled coroutine is not
        // reported to the user as a failed share.
        throw e
    } catch (e: Exception) {
        // A missing login, a failed link request and a failed chooser launch all end here with the
        // same message.
        Toast.makeText(context, "Delen mislukt. Controleer je toegang en verbinding.", Toast.LENGTH_LONG).show()
    }
}
