/*
 * Runs the manual update check and reports its result through two Compose state holders the caller
 * owns. The check is passed to OtaUpdatePolicy as a lambda, so the policy decides whether
 * UpdateChecker is queried at all. The outcome it returns picks one of three messages.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.NotificationManager
import com.example.beatmonkey.crystal.data.OtaUpdatePolicy
import com.example.beatmonkey.crystal.data.UpdateChecker

/**
 * Handles the manual update-check button tap: asks [OtaUpdatePolicy]
 * for the outcome, and on an available update posts the bell
 * notification and starts the download via [UpdateChecker].
 * The busy flag is raised for the duration of the check.
 */
internal suspend fun runManualUpdateCheck(
    otaUpdatesAllowed: Boolean,
    context: Context,
    isCheckingUpdate: MutableState<Boolean>,
    updateCheckResult: MutableState<String?>,
) {
    isCheckingUpdate.value = true
    // Clearing the previous message keeps a stale result from showing while the new check runs.
    updateCheckResult.value = null
    when (
        val outcome = OtaUpdatePolicy.performManualUpdateCheck(otaUpdatesAllowed) {
            UpdateChecker.checkForUpdate()
        }
    ) {
        is OtaUpdatePolicy.ManualUpdateCheckOutcome.DisabledInBeta ->
            updateCheckResult.value =
                "Productie-OTA is uitgeschakeld in deze persoonlijke beta-build."
        is OtaUpdatePolicy.ManualUpdateCheckOutcome.UpdateAvailable -> {
            NotificationManager.addUpdateNotification(outcome.info)
            UpdateChecker.startUpdateDownload(context, outcome.info)
            updateCheckResult.value =
                "Update v${outcome.info.versionName} found! Download started."
        }
        is OtaUpdatePolicy.ManualUpdateCheckOutcome.UpToDate ->
            updateCheckResult.value =
                "Up to date (v${context.packageManager.getPackageInfo(context.packageName, 0).versionName})"
    }
    // Lowered only once one of the branches has set the result message.
    isCheckingUpdate.value = false
}
