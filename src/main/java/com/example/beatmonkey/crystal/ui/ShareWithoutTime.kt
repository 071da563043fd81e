/*
 * Shares a recording link without a start time: it asks the view model for a link and sends the
 * set title and the link through the system chooser. Errors become a long toast.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.example.beatmonkey.crystal.data.LivesetItem

import java.util.concurrent.CancellationException

internal suspend fun shareWithoutTime(
    viewModel: LivesetViewModel?,
    currentSet: LivesetItem,
    context: Context
) {
    try {
        // No view model or no share URL is treated as not being logged in
        val vm = viewModel ?: throw IllegalStateException("Niet ingelogd")
        // Passing 0L as the offset asks for a link from the beginning, and the message text
        // mentions no time.
        val shareUrl = vm.createRecordingShareUrl(currentSet.id, 0L)
        if (shareUrl != null) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "Luister naar ${currentSet.title}!\n\n$shareUrl")
            }
            context.startActivity(Intent.createChooser(intent, "Deel via"))
        } else throw IllegalStateException("Niet ingelogd")
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of showing the failure
        // toast.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Delen mislukt. Controleer je toegang en verbinding.", Toast.LENGTH_LONG).show()
    }
}
