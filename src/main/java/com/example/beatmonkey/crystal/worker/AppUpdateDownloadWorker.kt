/*
 * Downloads an app update APK in the background as a WorkManager coroutine worker and reports the
 * outcome through logs and notifications. doWork reads the URL and version from the input data and
 * passes them, with the current OTA policy, to executeUpdateWork, which makes every decision. All
 * side effects are passed in as lambdas. The success and failure lambdas add entries to
 * NotificationManager, relying on onStartProgress having initialised it first. Every unsuccessful
 * path returns Result.failure, so WorkManager does not retry.
 */
package com.example.beatmonkey.crystal.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.example.beatmonkey.crystal.BuildConfig
import com.example.beatmonkey.crystal.data.NotificationManager
import com.example.beatmonkey.crystal.data.OtaUpdatePolicy
import com.example.beatmonkey.crystal.data.UpdateChecker
import com.example.beatmonkey.crystal.util.NotificationHelper
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Achtergrond-worker die een APK-update downloadt wanneer het OTA-beleid dit toestaat,
 * en de gebruiker via notificaties op de hoogte houdt van start, succes of mislukking.
 */
class AppUpdateDownloadWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    /**
     * Switches to Dispatchers.IO so the download and the file checks run there instead of on
     * CoroutineWorker's default dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val apkUrl = inputData.getString(KEY_APK_URL)
        // orEmpty keeps versionName non-null, as executeUpdateWork requires.
        val versionName = inputData.getString(KEY_VERSION_NAME).orEmpty()
        // Without a stored code getInt falls back to 0; in this worker the code appears only in
        // the start log line.
        val versionCode = inputData.getInt(KEY_VERSION_CODE, 0)

        // The policy is read when the work runs, not when it was queued, so a policy change in
        // between still blocks the download.
        executeUpdateWork(
            otaAllowed = OtaUpdatePolicy.isOtaUpdateAllowed(BuildConfig.OTA_UPDATES_ENABLED, BuildConfig.IS_PERSONAL_BETA, BuildConfig.APPLICATION_ID),
            apkUrl = apkUrl,
            versionName = versionName,
            versionCode = versionCode,
            onBlockedCleanup = {
                Log.w(
                    TAG,
                    "Production OTA download blocked by policy (applicationId=com.example.beatmonkey.crystal)",
                )
                NotificationManager.init(applicationContext)
                UpdateChecker.cleanupDisallowedBetaOtaStateInternal(
                    otaAllowed = false,
                    cacheDir = applicationContext.cacheDir,
                    cancelWorkAction = { },
                    cancelSystemNotificationAction = {
                        NotificationHelper.cancelNotification(
                            applicationContext,
                            NotificationHelper.NOTIFICATION_ID_UPDATE,
                        )
                    },
                )
            },
            onStartProgress = {
                Log.d(
                    TAG,
                    "Starting APK background download: url=$apkUrl, version=$versionName (code=$versionCode)",
                )
                NotificationManager.init(applicationContext)
                NotificationHelper.createNotificationChannel(applicationContext)
                NotificationManager.addNotification(
                    title = "Update download gestart",
                    message = "BeatMonkey v$versionName wordt op de achtergrond gedownload...",
                    category = "general",
                )
            },
            downloadAction = { url ->
                UpdateChecker.downloadApk(applicationContext, url)
            },
            onDownloadSuccess = { apkFile ->
                Log.d(
                    TAG,
                    "APK download complete (${apkFile.length()} bytes) -> ${apkFile.absolutePath}",
                )
                NotificationHelper.showUpdateReadyNotification(
                    applicationContext,
                    apkFile,
                    versionName,
                )
                NotificationManager.addNotification(
                    title = "Update gereed voor installatie",
                    message = "BeatMonkey v$versionName is gedownload en gereed voor installatie. Tik om te installeren.",
                    category = "app_update_ready",
                )
            },
            onDownloadFailure = { errorMessage ->
                Log.e(TAG, "APK download failed: $errorMessage")
                NotificationManager.addNotification(
                    title = "Update download mislukt",
                    message = errorMessage,
                    category = "general",
                )
            },
        )
    }

    /**
     * Callers that enqueue this worker must put the URL, version name and version code into its
     * input Data under these keys.
     */
    companion object {
        const val TAG = "AppUpdateDownloadWorker"
        const val KEY_APK_URL = "apk_url"
        const val KEY_VERSION_NAME = "version_name"
        const val KEY_VERSION_CODE = "version_code"

        /**
         * Voert de update-worklogica uit: beleidscontrole, URL-controle, download
         * en terugkoppeling via de meegegeven callbacks.
         */
        internal suspend fun executeUpdateWork(
            otaAllowed: Boolean = OtaUpdatePolicy.isOtaUpdateAllowed(BuildConfig.OTA_UPDATES_ENABLED, BuildConfig.IS_PERSONAL_BETA, BuildConfig.APPLICATION_ID),
            apkUrl: String?,
            versionName: String,
            versionCode: Int,
            onBlockedCleanup: () -> Unit = {},
            onStartProgress: () -> Unit = {},
            downloadAction: suspend (String) -> File?,
            onDownloadSuccess: (File) -> Unit = {},
            onDownloadFailure: (String) -> Unit = {},
        ): ListenableWorker.Result = run {
            // The policy is checked before the URL, so a blocked build runs its cleanup even when
            // no URL was supplied.
            if (!otaAllowed) {
                onBlockedCleanup()
                return@run ListenableWorker.Result.failure()
            }

            // A null, empty or whitespace-only URL fails silently, because no start or failure
            // callback is invoked.
            if (apkUrl.isNullOrBlank()) {
                return@run ListenableWorker.Result.failure()
            }

            return try {
                // Runs inside the try, so an exception from the start notification is reported
                // through onDownloadFailure like a download error.
                onStartProgress()
                val apkFile = downloadAction(apkUrl)
                // A returned file that is missing on disk or has no bytes counts as a failed
                // download. For example, a File of length 0 gets the generic retry-later message
                // and Result.failure.
                if (apkFile == null || !apkFile.exists() || apkFile.length() <= 0L) {
                    onDownloadFailure("Het downloaden van de update is mislukt. Probeer het later opnieuw.")
                    return@run ListenableWorker.Result.failure()
                }

                onDownloadSuccess(apkFile)
                ListenableWorker.Result.success()
            } catch (e: Exception) {
                // Cancellation is rethrown so WorkManager sees the work as stopped, rather than it
                // being recorded as a failure and shown to the user.
                if (e is CancellationException) {
                    throw e
                }
                // The exception's localized message is shown to the user as is. The generic text
                // is used only when that message is null.
                onDownloadFailure(
                    e.localizedMessage
                        ?: "Er is een fout opgetreden bij het downloaden van de update."
                )
                ListenableWorker.Result.failure()
            }
        }
    }
}
