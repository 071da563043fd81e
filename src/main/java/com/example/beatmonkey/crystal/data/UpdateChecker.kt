/*
 * Checks a remote JSON manifest for a newer build, downloads the APK into the app cache and hands
 * it to the system installer through a FileProvider URI. Every public entry point reads
 * OtaUpdatePolicy.isOtaUpdateAllowed() and passes the result, together with the side-effecting
 * work as a lambda, to an internal variant that holds the gate logic. The usual sequence is:
 * checkForUpdate yields an UpdateInfo, startUpdateDownload queues AppUpdateDownloadWorker under
 * UPDATE_WORK_NAME, and installApk opens the downloaded file. The queued work, the update
 * notification and the cached file named UPDATE_APK_FILENAME are the shared state that
 * cleanupDisallowedBetaOtaState removes when OTA is off.
 */
package com.example.beatmonkey.crystal.data

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.example.beatmonkey.crystal.BuildConfig
import com.example.beatmonkey.crystal.util.NotificationHelper
import com.example.beatmonkey.crystal.worker.AppUpdateDownloadWorker
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateChecker {
    private const val TAG = "UpdateChecker"
    private const val UPDATE_URL = "https://ota.example/api/update/check"

    /**
     * performApkDownload and the cleanup both build the path cacheDir/UPDATE_APK_FILENAME, so each
     * download replaces the previous one.
     */
    const val UPDATE_APK_FILENAME = "beatmonkey-crystal-update.apk"
    /**
     * With ExistingWorkPolicy.REPLACE, a new request under this name cancels any download already
     * queued, and cleanup cancels work by this name.
     */
    const val UPDATE_WORK_NAME = "app_update_download"

    /**
     * Any Throwable from Log.d is swallowed, so a logging failure never escapes into the check or
     * download paths.
     */
    private fun safeLogDebug(message: String) {
        try {
            Log.d(TAG, message)
        } catch (_: Throwable) {
        }
    }

    private fun safeLogError(message: String) {
        try {
            Log.e(TAG, message)
        } catch (_: Throwable) {
        }
    }

    /**
     * The whole body is read as text. A connect or read exceeding 5000 ms throws, and
     * checkForUpdateInternal turns that into null.
     */
    private fun fetchRemoteManifestJson(): String {
        val url = URL(UPDATE_URL)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    suspend fun checkForUpdate(): UpdateInfo? {
        return checkForUpdateInternal(
            otaAllowed = OtaUpdatePolicy.isOtaUpdateAllowed(),
            // Version code of this build
            localVersionCode = BuildConfig.VERSION_CODE,
            fetchManifestJson = ::fetchRemoteManifestJson
        )
    }

    /**
     * Yields UpdateInfo only when OTA is allowed and the remote versionCode is strictly greater
     * than the local one. For example, remote 42 against local 42 gives null, while 43 gives an
     * update.
     */
    internal suspend fun checkForUpdateInternal(
        otaAllowed: Boolean = OtaUpdatePolicy.isOtaUpdateAllowed(),
        localVersionCode: Int = BuildConfig.VERSION_CODE,
        fetchManifestJson: () -> String = ::fetchRemoteManifestJson
    ): UpdateInfo? = withContext(Dispatchers.IO) {
        // The gate is checked before fetching, so no request is made when OTA is disallowed.
        if (!otaAllowed) return@withContext null

        try {
            val json = fetchManifestJson()
            // A body that is not a JSON object throws here. The catch below logs it and returns
            // null.
            val obj = JsonParser.parseString(json).asJsonObject
            // If versionCode, versionName or apkUrl is missing, get returns null and the accessor
            // throws. This makes all three fields required.
            val remoteVersionCode = obj.get("versionCode").asInt
            safeLogDebug("Remote versionCode=$remoteVersionCode, local=$localVersionCode")
            if (remoteVersionCode <= localVersionCode) return@withContext null
            // whatsNew is optional: a missing key or a JSON null becomes an empty string.
            UpdateInfo(
                versionCode = remoteVersionCode,
                versionName = obj.get("versionName").asString,
                apkUrl = obj.get("apkUrl").asString,
                whatsNew = obj.get("whatsNew")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            )
        } catch (e: Exception) {
            safeLogError("Check update failed: ${e.message}")
            null
        }
    }

    /**
     * Runs the download on Dispatchers.IO. It returns null when OTA is disallowed or when the
     * download fails.
     */
    suspend fun downloadApk(context: Context, url: String): File? {
        return downloadApkInternal(
            otaAllowed = OtaUpdatePolicy.isOtaUpdateAllowed(),
            downloader = { performApkDownload(context, url) }
        )
    }

    internal suspend fun downloadApkInternal(
        otaAllowed: Boolean = OtaUpdatePolicy.isOtaUpdateAllowed(),
        downloader: suspend () -> File?
    ): File? = withContext(Dispatchers.IO) {
        if (!otaAllowed) return@withContext null
        downloader()
    }

    private fun performApkDownload(context: Context, url: String): File? {
        return try {
            val file = File(context.cacheDir, UPDATE_APK_FILENAME)
            // A file left over from an earlier download is removed before the new body is written
            // to the same path.
            if (file.exists()) file.delete()
            // No read timeout is set, so only connecting is bounded, to 10 seconds.
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                instanceFollowRedirects = true
            }
            conn.connect()
            conn.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
            safeLogDebug("APK gedownload: ${file.length()} bytes -> ${file.absolutePath}")
            file
        } catch (e: Exception) {
            safeLogError("Download failed: ${e.message}")
            null
        }
    }

    /**
     * The file must lie under a path configured for the provider authority, or getUriForFile
     * throws. The read-grant flag lets the installer open the content URI. NEW_TASK allows
     * launching from a non-Activity context.
     */
    fun createInstallIntent(context: Context, apkFile: File): Intent {
        val uri = FileProvider.getUriForFile(
            context,
            OtaUpdatePolicy.fileProviderAuthority(context.packageName),
            apkFile
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun installApk(context: Context, apkFile: File) {
        installApkInternal(
            otaAllowed = OtaUpdatePolicy.isOtaUpdateAllowed(),
            installAction = {
                try {
                    // Exceptions here, such as having no activity to handle the intent, are logged
                    // and not rethrown. installApkInternal still reports true in that case.
                    context.startActivity(createInstallIntent(context, apkFile))
                } catch (e: Exception) {
                    safeLogError("Install failed: ${e.message}")
                }
            }
        )
    }

    /**
     * Returns true when installAction was invoked, not when installation succeeded.
     */
    internal fun installApkInternal(
        otaAllowed: Boolean = OtaUpdatePolicy.isOtaUpdateAllowed(),
        installAction: () -> Unit
    ): Boolean {
        if (!otaAllowed) return false
        installAction()
        return true
    }

    /**
     * The worker receives the update through the keys apk_url, version_name and version_code.
     */
    fun startUpdateDownload(context: Context, updateInfo: UpdateInfo) {
        startUpdateDownloadInternal(
            otaAllowed = OtaUpdatePolicy.isOtaUpdateAllowed(),
            enqueueAction = {
                val request = OneTimeWorkRequestBuilder<AppUpdateDownloadWorker>()
                    .setInputData(
                        workDataOf(
                            "apk_url" to updateInfo.apkUrl,
                            "version_name" to updateInfo.versionName,
                            "version_code" to updateInfo.versionCode
                        )
                    )
                    .build()

                WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                    UPDATE_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request
                )
            }
        )
    }

    internal fun startUpdateDownloadInternal(
        otaAllowed: Boolean = OtaUpdatePolicy.isOtaUpdateAllowed(),
        enqueueAction: () -> Unit
    ): Boolean {
        if (!otaAllowed) return false
        enqueueAction()
        return true
    }

    fun cleanupDisallowedBetaOtaState(
        context: Context,
        otaAllowed: Boolean = OtaUpdatePolicy.isOtaUpdateAllowed()
    ) {
        cleanupDisallowedBetaOtaStateInternal(
            otaAllowed = otaAllowed,
            cacheDir = context.cacheDir,
            cancelWorkAction = {
                try {
                    // Work is cancelled both by unique name and by the worker class name used as a
                    // tag. A WorkManager that cannot be obtained throws, which is swallowed so the
                    // notification and file cleanup still run.
                    val workManager = WorkManager.getInstance(context.applicationContext)
                    workManager.cancelUniqueWork(UPDATE_WORK_NAME)
                    workManager.cancelAllWorkByTag(AppUpdateDownloadWorker::class.java.name)
                } catch (_: Throwable) {
                }
            },
            cancelSystemNotificationAction = {
                NotificationHelper.cancelNotification(context, NotificationHelper.NOTIFICATION_ID_UPDATE)
            }
        )
    }

    // Removes pending downloads, the update notification and any cached APK when OTA is not allowed
    internal fun cleanupDisallowedBetaOtaStateInternal(
        otaAllowed: Boolean = OtaUpdatePolicy.isOtaUpdateAllowed(),
        cacheDir: File?,
        cancelWorkAction: () -> Unit,
        cancelSystemNotificationAction: () -> Unit
    ): Boolean {
        // Does nothing and returns false when OTA is allowed. It returns true after cleaning up.
        if (otaAllowed) return false

        cancelWorkAction()
        cancelSystemNotificationAction()
        // A null cacheDir skips the APK deletion, but the work and the notification are still
        // cancelled.
        cacheDir?.let {
            val cachedApk = File(it, UPDATE_APK_FILENAME)
            if (cachedApk.exists()) {
                try {
                    cachedApk.delete()
                } catch (_: Throwable) {
                }
            }
        }
        return true
    }
}
