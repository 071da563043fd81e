/*
 * Runs a user-triggered update check and reports its progress and result through two Compose
 * states. The busy flag is raised and the old message cleared before the check starts. The policy
 * then returns one of three outcomes: disabled for this build, update available or already
 * current. An available update is also added to notifications and its download is started.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.NotificationManager
import com.example.beatmonkey.crystal.data.OtaUpdatePolicy
import com.example.beatmonkey.crystal.data.UpdateChecker

internal suspend fun runManualUpdateCheck(
    otaUpdatesAllowed: Boolean,
    context: Context,
    isCheckingUpdate: MutableState<Boolean>,
    updateCheckResult: MutableState<String?>
) {
    isCheckingUpdate.value = true
    updateCheckResult.value = null

    when (
        val outcome = OtaUpdatePolicy.performManualUpdateCheck(
            otaUpdatesAllowed = otaUpdatesAllowed,
            checkForUpdate = { UpdateChecker.checkForUpdate() }
        )
    ) {
        is OtaUpdatePolicy.ManualUpdateCheckOutcome.DisabledInBeta -> {
            updateCheckResult.value = "Productie-OTA is uitgeschakeld in deze persoonlijke beta-build."
        }
        is OtaUpdatePolicy.ManualUpdateCheckOutcome.UpdateAvailable -> {
            NotificationManager.addUpdateNotification(outcome.info)
            UpdateChecker.startUpdateDownload(context, outcome.info)
            updateCheckResult.value = "Update v${outcome.info.versionName} gevonden! Download gestart."
        }
        is OtaUpdatePolicy.ManualUpdateCheckOutcome.UpToDate -> {
            val installedVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            updateCheckResult.value = "Je hebt de nieuwste versie (v$installedVersion)"
        }
    }

    // Lowered only after the outcome has been handled, so the flag stays true for the whole
    // suspending check.
    isCheckingUpdate.value = false
}
