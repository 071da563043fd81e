/*
 * Turns an ACTION_SEND share into a queued background download and then closes, with no screen of
 * its own. The shared text, subject or data is scanned for a YouTube or SoundCloud link, and the
 * link is saved in PendingDownloadStore before anything else happens. A coroutine then gets a
 * valid access token, reads the owner id from it, and saves the entry again under that owner.
 * Finally it enqueues a unique YoutubeDownloadWorker job and drops the anonymous entry. Every
 * path, whether it succeeds, fails or has nothing to do, ends in finish().
 */
package com.example.beatmonkey.crystal.feature.share

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.example.beatmonkey.crystal.util.CoreSessionManager
import com.example.beatmonkey.crystal.util.NotificationHelper
import com.example.beatmonkey.crystal.util.PendingDownloadStore
import com.example.beatmonkey.crystal.util.SharedMediaType
import com.example.beatmonkey.crystal.util.YouTubeVideo
import com.example.beatmonkey.crystal.util.YoutubeUrlExtractor
import com.example.beatmonkey.crystal.worker.YoutubeDownloadWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareReceiverActivity : ComponentActivity() {

    companion object {
        private const val TAG = "ShareReceiverActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The channel is created before the intent is handled, so it already exists when the
        // notifications later in the flow are posted.
        NotificationHelper.createNotificationChannel(applicationContext)
        handleShareIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of the activity's intent return this newer share, and the
        // share is then handled on its own.
        setIntent(intent)
        handleShareIntent(intent)
    }

    /**
     * Finishes straight away on a null intent or on anything other than ACTION_SEND with a MIME
     * type, so the activity never stays open.
     */
    private fun handleShareIntent(intent: Intent?) {
        if (intent == null) {
            finish()
            return
        }

        val action = intent.action
        val type = intent.type

        Log.d(TAG, "Received share action: $action, type: $type")

        if (Intent.ACTION_SEND == action && type != null) {
            // Looks in EXTRA_TEXT first, then EXTRA_SUBJECT, then the intent data URI as a string;
            // the first non-null one is used.
            var sharedText: String? = intent.getStringExtra(Intent.EXTRA_TEXT)
            
            // Fall back to EXTRA_SUBJECT, then to the intent data
            if (sharedText == null) {
                sharedText = intent.getStringExtra(Intent.EXTRA_SUBJECT)
                
                if (sharedText == null) {
                    val data = intent.data
                    sharedText = data?.toString()
                }
            }

            // A null result means no usable link, so the user sees a toast and nothing is stored
            // or scheduled.
            val youtubeVideo = YoutubeUrlExtractor.extractUrl(sharedText)

            if (youtubeVideo == null) {
                Log.w(TAG, "No valid YouTube or SoundCloud URL found in: $sharedText")
                Toast.makeText(this, "Geen geldige YouTube of SoundCloud link", Toast.LENGTH_SHORT).show()
                finish()
                return
            }

            Log.d(TAG, "Extracted media link: type=${youtubeVideo.mediaType}, url=${youtubeVideo.url}")
            scheduleDownloadAndFinish(youtubeVideo)
        } else {
            finish()
        }
    }

    /**
     * Check if notification permission is granted.
     * Returns true on API < 33 where permission is not required.
     */
    private fun hasNotificationPermission(): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            // Not required below API 33
            true
        }
    }

    /**
     * Stores the link first and only then needs the session and WorkManager, so a failure in any
     * later step still leaves the link in the store.
     */
    private fun scheduleDownloadAndFinish(media: YouTubeVideo) {
        // Persist locally first, without an owner, so the link is kept even if enqueuing fails
        val store = PendingDownloadStore.getInstance(applicationContext)
        // Picks a generic title from the media type and playlist flag, for example a SoundCloud
        // playlist gives "SoundCloud Set" and any other type that is not a playlist gives "YouTube
        // Video".
        val title = when (media.mediaType) {
            SharedMediaType.SOUNDCLOUD -> if (media.isPlaylist) "SoundCloud Set" else "SoundCloud Track"
            else -> if (media.isPlaylist) "YouTube Playlist" else "YouTube Video"
        }
        // An empty ownerId marks this as the anonymous entry, which removeAnonymous(media.url)
        // deletes once enqueueing is confirmed.
        store.addPendingDownload(media.url, media.videoId, title, ownerId = "")

        lifecycleScope.launch {
            try {
                val session = CoreSessionManager.getInstance(applicationContext)
                // Each failure branch shows a toast and a failure notification, then returns; the
                // anonymous entry stays stored and the outer finally still calls finish().
                val accessToken = try {
                    session.getValidAccessToken()
                } catch (e: CoreSessionManager.ReauthRequiredException) {
                    Toast.makeText(this@ShareReceiverActivity, "Inloggen vereist; download opgeslagen", Toast.LENGTH_SHORT).show()
                    NotificationHelper.showDownloadFailedNotification(
                        applicationContext,
                        "Log opnieuw in; gedeelde link blijft bewaard"
                    )
                    return@launch
                } catch (e: java.io.IOException) {
                    Toast.makeText(this@ShareReceiverActivity, "Netwerkfout; download opgeslagen", Toast.LENGTH_SHORT).show()
                    NotificationHelper.showDownloadFailedNotification(
                        applicationContext,
                        "Netwerkfout; download opgeslagen"
                    )
                    return@launch
                } catch (e: Exception) {
                    // Cancellation is rethrown rather than treated as a network error, so the
                    // coroutine still ends when lifecycleScope is cancelled.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    Toast.makeText(this@ShareReceiverActivity, "Netwerkfout; download opgeslagen", Toast.LENGTH_SHORT).show()
                    NotificationHelper.showDownloadFailedNotification(
                        applicationContext,
                        "Netwerkfout; download opgeslagen"
                    )
                    return@launch
                }

                // A null owner id becomes "" through orEmpty and is then handled like a blank id,
                // which asks the user to log in again.
                val ownerId = session.extractOwnerIdFromJwt(accessToken).orEmpty()
                if (ownerId.isBlank()) {
                    Toast.makeText(this@ShareReceiverActivity, "Inloggen vereist; download opgeslagen", Toast.LENGTH_SHORT).show()
                    NotificationHelper.showDownloadFailedNotification(
                        applicationContext,
                        "Log opnieuw in; gedeelde link blijft bewaard"
                    )
                    return@launch
                }

                // Persist again with the owner id
                store.addPendingDownload(media.url, media.videoId, title, ownerId)

                Toast.makeText(this@ShareReceiverActivity, "Downloadverzoek ingepland", Toast.LENGTH_SHORT).show()

                // The started notification is shown only when notifications are allowed; on API
                // levels below 33 the check always passes.
                if (hasNotificationPermission()) {
                    NotificationHelper.showDownloadStartedNotification(applicationContext, title)
                }

                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                // The job runs only while a network is connected, and on retry it backs off
                // exponentially from 30 seconds. Null video and playlist ids are sent as "" so
                // every input key is always present.
                val workRequest = OneTimeWorkRequestBuilder<YoutubeDownloadWorker>()
                    .setConstraints(constraints)
                    // Fall back to non-expedited work when the expedited quota is exhausted
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setInputData(workDataOf(
                        "youtube_url" to media.url,
                        "video_id" to (media.videoId ?: ""),
                        "is_playlist" to media.isPlaylist,
                        "playlist_id" to (media.playlistId ?: ""),
                        "video_title" to title,
                        "download_owner_id" to ownerId
                    ))
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build()

                // The unique name uses a non-blank videoId when there is one, otherwise the full
                // URL, so a null or blank videoId never becomes part of the name.
                val stableId = media.videoId?.takeIf { it.isNotBlank() } ?: media.url
                val uniqueName = PendingDownloadStore.computeUniqueWorkName(ownerId, stableId)
                // With KEEP, sharing again while work of the same name is still pending or running
                // drops the new request, so the same owner and item are not downloaded twice.
                val enqueueOp = WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                    uniqueName,
                    androidx.work.ExistingWorkPolicy.KEEP,
                    workRequest
                )
                // Blocks on the IO dispatcher until WorkManager confirms the enqueue; if that
                // throws, the outer catch logs it and the anonymous entry is kept.
                withContext(kotlinx.coroutines.Dispatchers.IO) { enqueueOp.result.get() }
                // The anonymous copy is removed only after enqueueing succeeded, so the owned
                // entry is left as the single record.
                store.removeAnonymous(media.url)
                Log.d(TAG, "Download WorkRequest enqueuedUniqueWork: $uniqueName (${workRequest.id}) for ${media.url}")
            } catch (e: Exception) {
                // Any other scheduling error is logged and shown as a toast; cancellation is
                // rethrown here as well.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.e(TAG, "Error scheduling download work", e)
                Toast.makeText(this@ShareReceiverActivity, "Fout bij starten download", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs after success, after any early return from the inner catches, and after
                // errors, so the activity always closes.
                finish()
            }
        }
    }
}
