/*
 * Runs one audio-recognition request for a set row and reports the outcome only through compose
 * states that the dialog owns. The network call runs on the IO dispatcher, and all state writes
 * happen after it returns, in the caller's context.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.MutableState

import com.example.beatmonkey.crystal.data.BeatmonkeyApiClient
import com.example.beatmonkey.crystal.data.LivesetItem

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BoothIdentifyDialogRecognition(
    private val row: SetTrackRowModel,
    private val set: LivesetItem,
    private val isRecognizing: MutableState<Boolean>,
    private val recognizedArtist: MutableState<String>,
    private val recognizedTitle: MutableState<String>,
    private val manualArtist: MutableState<String>,
    private val manualTitle: MutableState<String>,
    private val statusMsg: MutableState<String>
) {

    // Asks the server to identify the track at the row's timestamp (at least 25 s into the set)
    // and fills the dialog's fields with the result.
    suspend fun recognize() {
        try {
            // Fractional seconds are truncated and then raised to at least 25, so 12.7 becomes 25
            // and 90.4 becomes 90.
            val offsetSec = row.timestampSec.toInt().coerceAtLeast(25)
            val response = withContext(Dispatchers.IO) {
                BeatmonkeyApiClient.discoveryApiService.identifyTrackByAlbum(set.id, offsetSec)
            }
            isRecognizing.value = false
            // A successful response whose artist is blank is treated as no match.
            if (response.success && !response.artist.isBlank()) {
                recognizedArtist.value = response.artist
                recognizedTitle.value = response.title
                // The manual fields get the same values, so the user starts editing from the match
                // instead of from empty fields.
                manualArtist.value = response.artist
                manualTitle.value = response.title
                statusMsg.value = "Match found: " + response.artist + " \u2013 " + response.title
            } else {
                statusMsg.value = "No audio match found. You can enter it manually below."
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than shown as an error, and isRecognizing is left
            // unchanged on that path.
            throw e
        } catch (e: Exception) {
            isRecognizing.value = false
            statusMsg.value = "Recognition error: " + e.message
        }
    }
}
