/*
 * Downloads one track's audio and optional cover into the app's downloads folder, then saves the
 * track first in the downloaded-tracks JSON list in preferences. downloadTrackBody picks the URLs
 * and ties each blocking OkHttp call to the coroutine Job. fetchTo streams a body into a .tmp file
 * and renames it onto the final file only when the transfer finished. Audio must succeed before
 * the cover is tried, and a failed cover only leaves its local path null.
 */
package com.example.beatmonkey.crystal.data

import android.content.Context
import android.net.Network
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import okhttp3.Call
import okhttp3.Request

/**
 * Returns true only after the audio is in place and the record is saved. shouldContinue is polled
 * before starting, between read chunks and before the cover.
 */
internal suspend fun CoroutineScope.downloadTrackBody(context: Context, item: LivesetItem, shouldContinue: () -> Boolean, boundNetwork: Network?): Boolean {
    val downloadsDir = File(context.filesDir, "downloads")
    val audioFile = File(downloadsDir, "${item.id}.mp3")
    val coverFile = File(downloadsDir, "${item.id}_cover.jpg")
    val audioTemp = File(downloadsDir, "${item.id}.mp3.tmp")
    val coverTemp = File(downloadsDir, "${item.id}_cover.jpg.tmp")

    try {
        if (!shouldContinue()) return false
        if (!downloadsDir.exists()) downloadsDir.mkdirs()

        val client = OfflineStorage.buildDownloadClient(NavidromeClient.okHttpClient, boundNetwork)

        // Download Audio
        val audioUrl = if (item.audioUrl.isNotEmpty() && item.audioUrl.startsWith("http")) {
            item.audioUrl
        } else {
            NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to item.id))
        }

        val audioCall = client.newCall(Request.Builder().url(audioUrl).build())
        val audioJob = coroutineContext[Job]
        // execute() blocks without seeing coroutine cancellation, so as soon as the Job starts
        // cancelling, the call is cancelled to unblock the read.
        @OptIn(InternalCoroutinesApi::class)
        val disposable = audioJob?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
            if (cause != null) audioCall.cancel()
        }
        val audioOk = try {
            fetchTo(audioCall, audioTemp, audioFile, shouldContinue, true) == true
        } finally {
            disposable?.dispose()
        }
        if (!audioOk) return false

        // Download Cover
        val coverUrl = when {
            item.coverUrl.isNotEmpty() && item.coverUrl.startsWith("http") -> item.coverUrl
            item.coverUrl.isNotEmpty() && !item.coverUrl.startsWith("file:") ->
                NavidromeClient.getAuthenticatedUrl("getCoverArt", mapOf("id" to item.id, "size" to "500"))
            else -> null
        }

        var localCoverPath: String? = null
        if (!coverUrl.isNullOrEmpty() && shouldContinue()) {
            try {
                val coverCall = client.newCall(Request.Builder().url(coverUrl).build())
                val coverJob = coroutineContext[Job]
                @OptIn(InternalCoroutinesApi::class)
                val coverDisposable = coverJob?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
                    if (cause != null) coverCall.cancel()
                }

                val coverMoved = try {
                    // With recheckContinue false, a stop request after the body is fully read no
                    // longer discards the cover. Any non-null result counts as moved.
                    fetchTo(coverCall, coverTemp, coverFile, shouldContinue, false) != null
                } finally {
                    coverDisposable?.dispose()
                }
                if (coverMoved) {
                    localCoverPath = coverFile.absolutePath
                }
            } catch (e: CancellationException) {
                coverTemp.delete()
                throw e
            } catch (e: Exception) {
                coverTemp.delete()
                e.printStackTrace()
            }
        }

        if (!audioFile.exists() || audioFile.length() <= 0L) return false

        val prefs = OfflineStorage.getPrefs(context)
        val gson = Gson()
        val downloadedAtMs = System.currentTimeMillis()
        audioFile.setLastModified(downloadedAtMs)

        val listType = DownloadedTrackListType().type
        val current: MutableList<OfflineStorage.DownloadedTrack> =
            (gson.fromJson<List<OfflineStorage.DownloadedTrack>?>(prefs.getString("downloaded_tracks", "[]"), listType)
                ?: emptyList()).toMutableList()

        // Drops an older entry with the same id, so a re-download is not duplicated, and also
        // drops entries whose audio file has vanished.
        val filtered = current.filter { it.id != item.id && File(it.localAudioPath).exists() }
        val updated = filtered.toMutableList().apply {
            add(0, OfflineStorage.DownloadedTrack(
                item.id, item.title, item.djName, item.festivalName,
                item.year, item.durationSeconds, item.coverUrl, item.audioUrl,
                audioFile.absolutePath, localCoverPath,
                downloadedAtMs
            ))
        }

        prefs.edit().putString("downloaded_tracks", gson.toJson(updated)).apply()
        return true
    } catch (e: CancellationException) {
        audioTemp.delete()
        coverTemp.delete()
        throw e
    } catch (e: Exception) {
        audioTemp.delete()
        coverTemp.delete()
        e.printStackTrace()
        return false
    }
}

/**
 * Streams the response into [tmp] and moves it onto [target].
 * Returns null when nothing was moved into place, otherwise the result of the rename.
 */
private fun CoroutineScope.fetchTo(call: Call, tmp: File, target: File, shouldContinue: () -> Boolean, recheckContinue: Boolean): Boolean? {
    var cancelled = false
    return call.execute().use { response ->
        val body = if (response.isSuccessful) response.body else null
        if (body == null) return@use null
        body.byteStream().use { input ->
            tmp.outputStream().use { output ->
                val buf = ByteArray(16384)
                while (true) {
                    // Throws if the scope's Job is cancelled; this is checked before each 16 KiB
                    // read.
                    ensureActive()
                    if (!shouldContinue()) {
                        call.cancel()
                        cancelled = true
                        break
                    }

                    val n = input.read(buf)
                    if (n == -1) break
                    output.write(buf, 0, n)
                }
            }
        }

        // Renaming needs an uninterrupted stream, a shouldContinue that still holds (for audio)
        // and a non-empty temp file. A zero-byte body is deleted and returns null.
        if (!cancelled && (!recheckContinue || shouldContinue()) && tmp.exists() && tmp.length() > 0L) {
            // renameTo's handling of an existing destination varies by platform, so any old copy
            // is removed first.
            if (target.exists()) target.delete()
            tmp.renameTo(target)
        } else {
            tmp.delete()
            null
        }
    }
}
