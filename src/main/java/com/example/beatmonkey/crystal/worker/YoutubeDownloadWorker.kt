/*
 * Runs as a background coroutine worker that turns a shared media link into an MP3 download job on
 * a remote server and reports the outcome through system notifications and the in-app notification
 * list. doWork reads the input, tries to run in the foreground, and sends SoundCloud links to a
 * single blocking API call in downloadLegacySoundCloud. Every other link goes through an access
 * token, an account check, a job submission or reuse, and then up to twelve status polls. The
 * state shared across runs is jobPrefs, which maps an owner-and-video key to the server jobId.
 * Because of it, a retried or restarted run resumes polling the same job instead of submitting a
 * second one. Authentication failures go through handleReauthRequired, and transient errors go
 * through checkRetryOrTerminalFailure.
 */
package com.example.beatmonkey.crystal.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.example.beatmonkey.crystal.data.NotificationManager
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.util.CoreSessionManager
import com.example.beatmonkey.crystal.util.DownloadAuthHelper
import com.example.beatmonkey.crystal.util.NotificationHelper
import com.example.beatmonkey.crystal.util.PendingDownloadStore
import com.example.beatmonkey.crystal.util.YoutubeUrlExtractor
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Takes all its arguments from inputData under the KEY_ constants below. Only KEY_URL is required.
 * The title, video id, playlist flag and owner id may be absent, and each use of them falls back
 * to a default.
 */
class YoutubeDownloadWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        const val TAG = "YoutubeDownloadWorker"
        const val KEY_URL = "youtube_url"
        const val KEY_VIDEO_ID = "video_id"
        const val KEY_IS_PLAYLIST = "is_playlist"
        const val KEY_TITLE = "video_title"
        /**
         * Holds the account subject that is expected to own the download. When it is present and
         * non-blank, the subject in the current token must equal it, or the run fails.
         */
        const val KEY_OWNER_ID = "download_owner_id"
        const val KEY_PLAYLIST_ID = "playlist_id"

        /**
         * Names the private preferences file. Each entry maps requestIdKey ("owner_video") to the
         * jobId the server returned for that job.
         */
        private const val PREFS_JOBS = "beatmonkey_youtube_jobs"
        /**
         * Compared against runAttemptCount, which starts at 0. Runs 0 through 19 may still ask for
         * a retry, so the run with count 20 is the first to fail terminally.
         */
        private const val MAX_RETRIES = 20
        private const val POLL_INTERVAL_MS = 5000L
        private const val MAX_POLL_COUNT = 12 // 5 sec * 12 = 1 min max standard foreground poll, then retry
        private const val BASE_URL = "https://downloads.example"
    }

    // OkHttpClient for job submission and polling
    private val httpClient: OkHttpClient by lazy {
        // Built lazily once per worker instance and shared by submitDownloadJob and pollJobStatus.
        // A stalled request surfaces as an IOException after at most 15 seconds per phase, and
        // both callers map that to a retryable result.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    // SharedPreferences for persisting durable remote jobIds
    private val jobPrefs by lazy {
        // Every write uses commit() rather than apply(). The mapping is then on disk before the
        // next network step, so a process kill cannot leave a submitted job unrecorded.
        applicationContext.getSharedPreferences(PREFS_JOBS, Context.MODE_PRIVATE)
    }

    /**
     * doWork calls this directly before setForeground, so it must work even when KEY_TITLE is
     * missing and the title is null.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
            val title = inputData.getString(KEY_TITLE)
            return NotificationHelper.createForegroundInfo(applicationContext, title)
    }

    /**
     * Runs on Dispatchers.IO because OkHttp execute() and SharedPreferences commit() both block
     * the calling thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val url = inputData.getString(KEY_URL)?.trim()
        val videoId = inputData.getString(KEY_VIDEO_ID)?.trim()
        val isPlaylist = inputData.getBoolean(KEY_IS_PLAYLIST, false)
        val title = inputData.getString(KEY_TITLE)
        val expectedOwnerId = inputData.getString(KEY_OWNER_ID)?.trim()

        // A blank URL is fatal rather than retried, because the input data is the same on every
        // attempt.
        if (url.isNullOrBlank()) {
            Log.e(TAG, "Empty media URL received")
            return@withContext Result.failure()
        }

        // Ensure NotificationManager is initialized
        NotificationManager.init(applicationContext)

        // Setup foreground notification channel first
        NotificationHelper.createNotificationChannel(applicationContext)
        // Failing to enter the foreground is only logged, and the download continues as ordinary
        // background work.
        try {
            val info = getForegroundInfo()
            setForeground(info)
        } catch (e: Exception) {
            // Every catch in this class rethrows CancellationException first. This lets
            // WorkManager stop the coroutine instead of having a cancellation turned into a retry
            // or failure Result.
            if (e is CancellationException) throw e
            Log.w(TAG, "Could not set foreground service: ${e.message}")
        }

        // SoundCloud bypass fallback using existing download client route
        val isSoundCloud = url.contains("soundcloud.com") || url.contains("on.soundcloud.com")
        // The SoundCloud route has no job mapping, no polling and no WorkManager retry. It always
        // ends in success or failure within this run.
        if (isSoundCloud) {
            return@withContext downloadLegacySoundCloud(url, title, isPlaylist, expectedOwnerId)
        }

        val sessionManager = CoreSessionManager.getInstance(applicationContext)

        // Obtain a valid access token
        val token = try {
            // A ReauthRequiredException saves the link for later and fails. Any other exception
            // here is treated as transient and may retry.
            sessionManager.getValidAccessToken()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (e is CoreSessionManager.ReauthRequiredException) {
                return@withContext handleReauthRequired(url, videoId, title, sessionManager)
            } else {
                Log.e(TAG, "Network or transient error obtaining token, retrying", e)
                return@withContext checkRetryOrTerminalFailure()
            }
        }

        // Verify current owner ID from token JWT 'sub' matches expected ownerId
        val currentOwnerId = sessionManager.extractOwnerIdFromJwt(token) ?: ""
        // The check is skipped when no owner was given. If the token has no readable subject,
        // currentOwnerId becomes "", which never matches a non-blank expected owner.
        if (!expectedOwnerId.isNullOrBlank() && currentOwnerId != expectedOwnerId) {
            Log.w(TAG, "Token sub mismatch: expected $expectedOwnerId, found $currentOwnerId. Failing immediately.")
            val failedMsg = "Account gewijzigd; deel de link opnieuw"
            NotificationHelper.showDownloadFailedNotification(applicationContext, failedMsg)
            NotificationManager.addNotification("YouTube download mislukt", failedMsg, "general")
            return@withContext Result.failure()
        }

        // 1. We will check persisted jobId first to resume polling on resume/WorkManager retry
        val canonicalVideoId = canonicalizeVideoId(url, videoId)
        // For owner "u1" and video "abc", the key is "u1_abc". With a blank owner it becomes
        // "_abc".
        val requestIdKey = "${currentOwnerId}_${canonicalVideoId}"
        // If a jobId is already stored, submission is skipped entirely, so a retry after a crash
        // or a poll timeout never creates a duplicate server job.
        val storedJobId = jobPrefs.getString(requestIdKey, null)

        var activeJobId: String?

        if (!storedJobId.isNullOrBlank()) {
            Log.d(TAG, "Found stored jobId: $storedJobId for key: $requestIdKey; resuming status polling directly")
            activeJobId = storedJobId
        } else {
            // Revalidate identity synchronously immediately before POST /api/youtube/jobs
            try {
                // Any exception in this block, including one thrown by this second token fetch, is
                // caught by the catch below and leads to checkRetryOrTerminalFailure.
                val freshToken = sessionManager.getValidAccessToken()
                val freshSub = sessionManager.extractOwnerIdFromJwt(freshToken) ?: ""
                // When the first token had no subject, currentOwnerId is blank and this comparison
                // is skipped.
                if (currentOwnerId.isNotBlank() && freshSub != currentOwnerId) {
                    Log.w(TAG, "Account mismatch before POST: token sub '$freshSub' != captured owner '$currentOwnerId'. Stopping.")
                    return@withContext Result.failure()
                }

                // Submit download job
                val submitResult = submitDownloadJob(freshToken, url)
                // The order of checks is reauth first, then transient failure, then a missing
                // jobId. A result with none of these flags set and no jobId counts as a terminal
                // server rejection.
                if (submitResult.reauthRequired) {
                    return@withContext handleReauthRequired(url, canonicalVideoId, title, sessionManager)
                } else if (submitResult.retryable) {
                    Log.w(TAG, "Transient failure during job submission, will retry")
                    return@withContext checkRetryOrTerminalFailure()
                } else if (submitResult.jobId.isNullOrBlank()) {
                    Log.e(TAG, "Terminal failure creating download job: ${submitResult.errorMessage}")
                    val errMsg = "Download kon niet worden gestart. Probeer het later opnieuw."
                    NotificationHelper.showDownloadFailedNotification(applicationContext, errMsg)
                    NotificationManager.addNotification("YouTube download mislukt", errMsg, "general")
                    return@withContext Result.failure()
                }

                // activeJobId is non-blank from here on, because blank jobIds returned above.
                activeJobId = submitResult.jobId
                // Persist the jobId mapping before polling starts (commit to ensure immediate write)
                jobPrefs.edit().putString(requestIdKey, activeJobId).commit()
                Log.d(TAG, "Persisted job mapping $requestIdKey -> $activeJobId")

                // Remove from PendingDownloadStore now that job submitted
                if (currentOwnerId.isNotBlank()) {
                    // The pending entry is removed only after the mapping is persisted. Removal is
                    // skipped when the owner is unknown.
                    PendingDownloadStore.getInstance(applicationContext).removePendingDownload(url, currentOwnerId)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e(TAG, "Exception submitting download job", e)
                // Besides network errors, this also catches a JSONException thrown by
                // submitDownloadJob when a 200 or 202 body is not valid JSON, so that case is
                // retried too.
                return@withContext checkRetryOrTerminalFailure()
            }
        }

        // 2. Poll status from GET /api/youtube/jobs/<jobId>
        for (i in 1..MAX_POLL_COUNT) {
            // Revalidate current owner before every poll call
            val pollingToken = try {
                // The token is fetched again on every iteration, so a sign-out or account switch
                // during the minute of polling is caught before the next request.
                sessionManager.getValidAccessToken()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (e is CoreSessionManager.ReauthRequiredException) {
                    return@withContext handleReauthRequired(url, canonicalVideoId, title, sessionManager)
                } else {
                    Log.w(TAG, "Token validation transient error during polling: ${e.message}")
                    return@withContext checkRetryOrTerminalFailure()
                }
            }

            val pollingSub = sessionManager.extractOwnerIdFromJwt(pollingToken) ?: ""
            if (!currentOwnerId.isNullOrBlank() && pollingSub != currentOwnerId) {
                Log.w(TAG, "Account mismatch before poll #$i: token sub '$pollingSub' != captured owner '$currentOwnerId'. Stopping.")
                return@withContext Result.failure()
            }

            val statusResult = try {
                // IOExceptions are already turned into results inside pollJobStatus. What reaches
                // this catch is mainly a JSONException from an unparsable success body.
                pollJobStatus(pollingToken, activeJobId)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.w(TAG, "Transient network error during poll #$i: ${e.message}")
                return@withContext checkRetryOrTerminalFailure()
            }

            if (statusResult.reauthRequired) {
                return@withContext handleReauthRequired(url, canonicalVideoId, title, sessionManager)
            }

            // A 404 ends the work but leaves the mapping in jobPrefs. A later run with the same
            // owner and video then polls the same jobId instead of submitting again.
            if (statusResult.notFound) {
                Log.w(TAG, "Job $activeJobId not found on server (404), keeping mapping and failing: Taak niet gevonden of ander account; niet opnieuw ingestuurd")
                val errorMsg = "Taak niet gevonden of ander account; niet opnieuw ingestuurd"
                NotificationHelper.showDownloadFailedNotification(applicationContext, errorMsg)
                NotificationManager.addNotification("YouTube download mislukt", errorMsg, "general")
                return@withContext Result.failure()
            }

            // pollJobStatus lowercases the status. A missing status, and any non-success response
            // other than 401, 403 and 404, arrives here as "", falls to the else branch, and
            // polling continues.
            when (statusResult.status) {
                "completed" -> {
                    // The mapping is removed only on "completed" or "failed". Every other way out
                    // of this method leaves it in place.
                    Log.d(TAG, "Job $activeJobId completed successfully on server")
                    // Clear local mapping
                    jobPrefs.edit().remove(requestIdKey).commit()

                    // Completed notification
                    val completionMsg = if (!title.isNullOrBlank()) {
                        "Download voltooid: $title \ud83c\udfb5"
                    } else {
                        "Download voltooid! \ud83c\udfb5"
                    }
                    // The playlist flag is passed through so the completion notification can tell
                    // a playlist from a single track.
                    NotificationHelper.showDownloadCompletedNotification(applicationContext, completionMsg, isPlaylist = isPlaylist)
                    NotificationManager.addNotification(
                        title = "YouTube download voltooid",
                        message = completionMsg,
                        type = "youtube_download_complete"
                    )
                    return@withContext Result.success()
                }
                "failed" -> {
                    Log.e(TAG, "Job $activeJobId marked as failed by server")
                    // Clear local mapping
                    jobPrefs.edit().remove(requestIdKey).commit()

                    val errorMsg = "Er is een fout opgetreden bij het downloaden van de video."
                    NotificationHelper.showDownloadFailedNotification(applicationContext, errorMsg)
                    NotificationManager.addNotification("YouTube download mislukt", errorMsg, "general")
                    return@withContext Result.failure()
                }
                "pending", "running" -> {
                    // Still processing on server; keep polling
                    val statusLabel = if (statusResult.status == "pending") "In wachtrij" else "Bezig met downloaden"
                    // The progress notification is refreshed on each poll. Its text is the status
                    // label, followed by the title when one exists.
                    val text = if (!title.isNullOrBlank()) "$statusLabel: $title" else "$statusLabel..."
                    NotificationHelper.showDownloadStartedNotification(applicationContext, text)
                }
                "uncertain" -> {
                    // Server reports an uncertain status; never clear mapping and fail
                    Log.w(TAG, "Job $activeJobId returned uncertain status; failing without clearing mapping")
                    // Unlike "failed", this branch keeps the mapping, so the same job is polled
                    // again if the link is processed once more.
                    val errorMsg = "Status onzeker; niet opnieuw ingestuurd"
                    NotificationHelper.showDownloadFailedNotification(applicationContext, errorMsg)
                    NotificationManager.addNotification("YouTube download mislukt", errorMsg, "general")
                    return@withContext Result.failure()
                }
                else -> {
                    // Statuses the code does not recognise, including "", are treated as still in
                    // progress.
                    NotificationHelper.showDownloadStartedNotification(applicationContext, "Bezig...")
                }
            }

            // Wait 5 seconds before polling again
            if (i < MAX_POLL_COUNT) {
                try {
                    // No delay follows the twelfth poll, so one run makes 12 requests with 11
                    // waits of 5 seconds between them.
                    delay(POLL_INTERVAL_MS)
                } catch (e: CancellationException) {
                    // Cancellation here skips any cleanup, so the persisted jobId survives for the
                    // next run.
                    Log.d(TAG, "Worker cancelled during polling sleep, preserving jobid $activeJobId")
                    throw e
                }
            }
        }

        // Polling exhausted 12 times (about 1 minute). Let WorkManager retry unless the retry limit is reached.
        Log.d(TAG, "Polling exhausted (12 * 5s) for job $activeJobId, requesting WorkManager retry")
        // The mapping is still stored, so the retried run goes straight back to polling the same
        // jobId.
        return@withContext checkRetryOrTerminalFailure()
    }

    /**
     * For example, runAttemptCount 5 returns retry with no notification. Runs with count 20 or
     * more show the timeout message and fail.
     */
    private fun checkRetryOrTerminalFailure(): Result {
        // Use WorkManager's runAttemptCount to check retry limit
        if (runAttemptCount < MAX_RETRIES) {
            return Result.retry()
        } else {
            Log.e(TAG, "Exceeded maximum retry count ($MAX_RETRIES), failing work")
            val maxRetryMsg = "De download kon niet binnen de tijd worden voltooid. Probeer het later opnieuw."
            NotificationHelper.showDownloadFailedNotification(applicationContext, maxRetryMsg)
            NotificationManager.addNotification("YouTube download mislukt", maxRetryMsg, "general")
            return Result.failure()
        }
    }

    /**
     * Every call ends the work with failure. The link is kept in PendingDownloadStore so that it
     * can be submitted again once the user has signed in.
     */
    private suspend fun handleReauthRequired(
        url: String,
        videoId: String?,
        title: String?,
        sessionManager: CoreSessionManager
    ): Result {
        // The owner from the input takes priority over anything derived from a token.
        val ownerId = inputData.getString(KEY_OWNER_ID) ?: ""
        // Recompute ownerId from local tokens if input string is empty
        val resolvedOwnerId = if (ownerId.isNotBlank()) ownerId else {
            try {
                // Falls back to the subject of the JWT stored locally. Any exception, including a
                // missing token, yields an empty owner instead of aborting the save.
                val accToken = PreferencesManager(applicationContext).getJwtTokenAsync()
                sessionManager.extractOwnerIdFromJwt(accToken) ?: ""
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ""
            }
        }

        // Add pending download to persistent store
        PendingDownloadStore.getInstance(applicationContext).addPendingDownload(
            mediaUrl = url,
            videoId = videoId,
            title = title,
            ownerSub = resolvedOwnerId
        )

        // Both the system notification and the in-app list get the same sign-in message.
        val msg = "Log opnieuw in; gedeelde link blijft bewaard"
        NotificationHelper.showDownloadFailedNotification(applicationContext, msg)
        NotificationManager.addNotification("Inloggen vereist", msg, "general")
        return Result.failure()
    }

    /**
     * The result only serves as part of the jobPrefs key. It needs to stay stable for the same
     * link across runs, and it does not need to be a real video id.
     */
    private fun canonicalizeVideoId(url: String, fallbackVideoId: String?): String {
        // Prefer explicit nonblank fallbackVideoId
        if (!fallbackVideoId.isNullOrBlank()) {
            return fallbackVideoId
        }

        // Let YoutubeUrlExtractor parse it
        val parsed = YoutubeUrlExtractor.parseUrl(url)
        // parseUrl may return null or a result without a videoId, and both cases fall through to
        // the sanitizing step.
        if (!parsed?.videoId.isNullOrBlank()) {
            return parsed!!.videoId!!
        }

        // Fallback: sanitize to [A-Za-z0-9_-]
        // Take the last 16 characters
        val sanitized = url.replace(Regex("[^a-zA-Z0-9_-]"), "")
        // For example, "ab.cd/ef?g=1" becomes "abcdefg1", which is kept whole. Longer results keep
        // only their last 16 characters. A URL with no allowed characters gives "".
        return sanitized.takeLast(16)
    }

    /**
     * A submit call sets at most one outcome. With jobId null and both flags false, doWork treats
     * the result as a terminal failure and shows a notification.
     */
    private data class SubmitResult(
        val jobId: String? = null,
        val reauthRequired: Boolean = false,
        val retryable: Boolean = false,
        val errorMessage: String? = null
    )

    /**
     * Only status, reauthRequired and notFound are read by doWork. A default instance has an empty
     * status.
     */
    private data class PollStatusResult(
        val status: String = "",
        val reauthRequired: Boolean = false,
        val notFound: Boolean = false,
        val retryable: Boolean = false
    )

    /**
     * Maps the response as follows: 401 or 403 means reauth, 5xx or an IOException means
     * retryable, and 200 or 202 with an id means success. Any other code, and a success body
     * without an id, is terminal.
     */
    private fun submitDownloadJob(token: String, url: String): SubmitResult {
        return try {
            val jsonObj = JSONObject()
            jsonObj.put("url", url)
            jsonObj.put("fmt", "mp3")
            jsonObj.put("quality", "192k")

            val client = httpClient
            val request = Request.Builder()
                .url("$BASE_URL/api/youtube/jobs")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Content-Type", "application/json")
                .post(jsonObj.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            client.newCall(request).execute().use { response ->
                when {
                    response.code == 401 || response.code == 403 -> {
                        SubmitResult(reauthRequired = true)
                    }
                    // This check comes before the 200/202 branch. Codes such as 400 or 409 reach
                    // the else branch and are treated as non-retryable.
                    response.code >= 500 -> {
                        SubmitResult(retryable = true)
                    }
                    response.code == 202 || response.code == 200 -> {
                        val bodyStr = response.body?.string() ?: ""
                        val respJson = JSONObject(bodyStr)
                        // "job_id" is preferred. Only when it is empty or missing is "id" used. If
                        // neither is present, jobId is "" and becomes the error result below.
                        val jobId = respJson.optString("job_id", "").takeIf { it.isNotEmpty() }
                            ?: respJson.optString("id", "")
                        if (jobId.isNotBlank()) {
                            SubmitResult(jobId = jobId)
                        } else {
                            SubmitResult(errorMessage = "Server response missing job_id")
                        }
                    }
                    else -> {
                        SubmitResult(errorMessage = "Server returned code ${response.code}")
                    }
                }
            }
        } catch (e: IOException) {
            // Network exception, classify as retryable
            SubmitResult(retryable = true, errorMessage = e.message)
        }
    }

    /**
     * doWork only calls this with a non-blank jobId, because both ways of setting activeJobId
     * reject blank values first.
     */
    private fun pollJobStatus(token: String, jobId: String?): PollStatusResult {
        val client = httpClient
        val request = Request.Builder()
            .url("$BASE_URL/api/youtube/jobs/$jobId")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                when {
                    response.code == 401 || response.code == 403 -> {
                        PollStatusResult(reauthRequired = true)
                    }
                    response.code == 404 -> {
                        // Classify explicitly as notFound so we fail terminally and keep mapping
                        PollStatusResult(notFound = true)
                    }
                    // Any other non-2xx response, such as a 5xx, sets only the retryable flag and
                    // carries an empty status.
                    !response.isSuccessful -> {
                        PollStatusResult(retryable = true)
                    }
                    else -> {
                        val bodyStr = response.body?.string() ?: ""
                        val obj = JSONObject(bodyStr)
                        // A body with no "status" field gives "". Lowercasing lets "Completed" and
                        // "completed" match the same branch in doWork.
                        val status = obj.optString("status", "").lowercase()
                        PollStatusResult(status = status)
                    }
                }
            }
        } catch (e: IOException) {
            PollStatusResult(retryable = true)
        }
    }

    /**
     * Makes one blocking download-and-convert call through the shared Retrofit client. The result
     * is known when the call returns, so nothing is persisted and Result.retry is never returned.
     */
    private suspend fun downloadLegacySoundCloud(url: String, title: String?, isPlaylist: Boolean, expectedOwnerId: String? = null): Result {
        Log.d(TAG, "Starting SoundCloud legacy download for URL: $url (isPlaylist=$isPlaylist)")
        NotificationHelper.showDownloadStartedNotification(applicationContext, title)
        NotificationManager.addNotification(
            title = "SoundCloud download gestart",
            message = if (!title.isNullOrBlank()) "Download gestart: $title" else "Download en conversie naar MP3 is gestart...",
            type = "youtube_download_started"
        )

        return try {
            val sessionManager = CoreSessionManager.getInstance(applicationContext)
            // Exceptions from the token fetch, including reauth, are not handled separately here.
            // They go to the catch below and end in failure with a notification.
            val token = sessionManager.getValidAccessToken()
            val currentOwnerId = sessionManager.extractOwnerIdFromJwt(token) ?: ""

            if (!expectedOwnerId.isNullOrBlank() && currentOwnerId != expectedOwnerId) {
                Log.w(TAG, "SoundCloud token sub mismatch: expected $expectedOwnerId, found $currentOwnerId")
                val failedMsg = "Account gewijzigd; deel de link opnieuw"
                NotificationHelper.showDownloadFailedNotification(applicationContext, failedMsg)
                NotificationManager.addNotification("SoundCloud download mislukt", failedMsg, "general")
                return Result.failure()
            }

            // The header value is built by DownloadAuthHelper instead of the manual "Bearer "
            // prefix used in the OkHttp requests.
            val bearer = DownloadAuthHelper.formatBearerToken(token)

            // Download and convert to MP3
            val response = RetrofitClient.getDiscoveryApiService().downloadYoutube(
                token = bearer,
                url = url,
                fmt = "mp3",
                quality = "192k"
            )

            // Success requires ok to be true and an rc of either 0 or -1. ok with any other rc
            // counts as a failure.
            if (response.ok && (response.rc == 0 || response.rc == -1)) {
                Log.d(TAG, "SoundCloud download successful: ${response.message}")
                // The first non-blank of message and stdout is used, and the fixed text appears
                // only when both are blank.
                val successMsg = response.message.ifBlank { response.stdout.ifBlank { "Download voltooid! \uD83C\uDFB5" } }
                NotificationHelper.showDownloadCompletedNotification(applicationContext, successMsg, isPlaylist = isPlaylist)
                NotificationManager.addNotification(
                    title = "SoundCloud download voltooid",
                    message = successMsg,
                    type = "youtube_download_complete"
                )
                Result.success()
            } else {
                // Checks stderr, then stdout, then message, and uses the fixed text only when all
                // three are blank.
                val errOut = response.stderr.ifBlank { response.stdout.ifBlank { response.message.ifBlank { "Onbekende downloadfout op de server" } } }
                Log.e(TAG, "SoundCloud download failed: $errOut (rc=${response.rc})")
                NotificationHelper.showDownloadFailedNotification(applicationContext, errOut)
                NotificationManager.addNotification("SoundCloud download mislukt", errOut, "general")
                Result.failure()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e(TAG, "Exception during SoundCloud download", e)
            // A network error is recognised either by its exception type or by known phrases in
            // the message, which also covers wrapped exceptions whose class is not one of these.
            val isNetworkError = e is SocketTimeoutException ||
                    e is UnknownHostException ||
                    e is ConnectException ||
                    e is SocketException ||
                    e.message?.contains("timeout", ignoreCase = true) == true ||
                    e.message?.contains("Unable to resolve host", ignoreCase = true) == true ||
                    e.message?.contains("Failed to connect", ignoreCase = true) == true ||
                    e.message?.contains("Connection refused", ignoreCase = true) == true

            if (!isNetworkError) {
                // Terminal failure
                val failedMsg = e.localizedMessage ?: "Er is een fout opgetreden bij het downloaden."
                NotificationHelper.showDownloadFailedNotification(applicationContext, failedMsg)
                NotificationManager.addNotification("SoundCloud download mislukt", failedMsg, "general")
                Result.failure()
            } else {
                // Network error: outcome unknown, fail terminally with message
                val uncertainMsg = "Status onzeker; controleer bibliotheek"
                NotificationHelper.showDownloadFailedNotification(applicationContext, uncertainMsg)
                NotificationManager.addNotification("SoundCloud download mislukt", uncertainMsg, "general")
                Result.failure()
            }
        }
    }
}
