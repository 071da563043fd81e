/*
 * Decides whether over-the-air updates may run and derives notification lists, the settings entry
 * and update-check outcomes from that single boolean. isOtaUpdateAllowed computes the flag from this
 * build's BuildConfig (OTA_UPDATES_ENABLED, IS_PERSONAL_BETA, APPLICATION_ID) unless told otherwise.
 * The other functions take it as a parameter whose default is a fresh call with those defaults. Both
 * check runners skip the supplied check action entirely when the flag is false.
 */
package com.example.beatmonkey.crystal.data

import com.example.beatmonkey.crystal.BuildConfig

/**
 * Centrale policy: productie-OTA mag alleen voor applicationId com.example.beatmonkey.crystal.
 * Persoonlijke beta (.wlbeta) krijgt geen OTA-updates.
 */
object OtaUpdatePolicy {
    const val PRODUCTION_APPLICATION_ID = "com.example.beatmonkey.crystal"
    const val PERSONAL_BETA_APPLICATION_ID_SUFFIX = ".wlbeta"

    const val DISABLED_SETTINGS_TITLE = "Updates uitgeschakeld (persoonlijke beta)"
    const val DISABLED_SETTINGS_SUBTITLE =
        "Productie-OTA is uitgeschakeld in deze persoonlijke beta-build."

    data class UpdateSettingsState(
        val enabled: Boolean,
        val title: String,
        val subtitle: String,
    )

    /**
     * Both gates must pass, and the id must match exactly. For example, enabled=true and
     * isPersonalBeta=false with an id ending in .wlbeta still return false. The defaults are this
     * build's flags.
     */
    fun isOtaUpdateAllowed(
        otaUpdatesEnabled: Boolean = BuildConfig.OTA_UPDATES_ENABLED,
        isPersonalBeta: Boolean = BuildConfig.IS_PERSONAL_BETA,
        applicationId: String = BuildConfig.APPLICATION_ID,
    ): Boolean {
        if (!otaUpdatesEnabled || isPersonalBeta) return false
        return applicationId == PRODUCTION_APPLICATION_ID
    }

    /**
     * This is a plain suffix test, independent of isOtaUpdateAllowed, so the default production id
     * gives false.
     */
    fun isPersonalBetaPackage(applicationId: String = PRODUCTION_APPLICATION_ID): Boolean =
        applicationId.endsWith(PERSONAL_BETA_APPLICATION_ID_SUFFIX)

    /**
     * Only these two exact, case-sensitive strings count as OTA notifications.
     */
    fun isOtaNotificationType(type: String): Boolean =
        type == "app_update" || type == "app_update_ready"

    /**
     * When OTA is allowed, the same list is returned unchanged. Otherwise only OTA-typed items are
     * dropped and the order is kept.
     */
    fun filterVisibleNotifications(
        items: List<NotificationItem>,
        otaAllowed: Boolean = isOtaUpdateAllowed(),
    ): List<NotificationItem> =
        if (otaAllowed) items else items.filterNot { isOtaNotificationType(it.type) }

    /**
     * For example, com.example.beatmonkey.crystal becomes
     * com.example.beatmonkey.crystal.fileprovider.
     */
    fun fileProviderAuthority(packageName: String): String = "$packageName.fileprovider"

    fun resolveUpdateSettingsState(
        otaAllowed: Boolean = isOtaUpdateAllowed(),
        isCheckingUpdate: Boolean = false,
        updateCheckResult: String? = null,
    ): UpdateSettingsState {
        // A disallowed flag overrides every other input: isCheckingUpdate and updateCheckResult
        // are ignored.
        if (!otaAllowed) {
            return UpdateSettingsState(
                enabled = false,
                title = DISABLED_SETTINGS_TITLE,
                subtitle = DISABLED_SETTINGS_SUBTITLE,
            )
        }
        // While a check runs, the entry is disabled so it cannot be triggered twice. A non-null
        // result text replaces the default subtitle.
        val title =
            if (isCheckingUpdate) "Bezig met controleren..." else "Controleer op updates"
        return UpdateSettingsState(
            enabled = !isCheckingUpdate,
            title = title,
            subtitle = updateCheckResult ?: "Check of er een nieuwere versie beschikbaar is",
        )
    }

    sealed class ManualUpdateCheckOutcome {
        object DisabledInBeta : ManualUpdateCheckOutcome()
        object UpToDate : ManualUpdateCheckOutcome()
        data class UpdateAvailable(val info: UpdateInfo) : ManualUpdateCheckOutcome()
    }

    /**
     * Cold-start OTA-check: [checkAction] wordt niet uitgevoerd wanneer [otaAllowed] false is.
     * @return true als een update beschikbaar was en [onUpdateAvailable] is aangeroepen.
     */
    suspend fun runStartupUpdateCheckIfAllowed(
        otaAllowed: Boolean = isOtaUpdateAllowed(),
        checkAction: suspend () -> UpdateInfo?,
        onUpdateAvailable: (UpdateInfo) -> Unit,
    ): Boolean {
        if (!otaAllowed) return false
        // A null from checkAction means no update, so onUpdateAvailable only ever receives a
        // non-null UpdateInfo.
        val updateInfo = checkAction() ?: return false
        onUpdateAvailable(updateInfo)
        return true
    }

    suspend fun performManualUpdateCheck(
        otaUpdatesAllowed: Boolean = isOtaUpdateAllowed(),
        checkForUpdate: suspend () -> UpdateInfo?,
    ): ManualUpdateCheckOutcome {
        // Unlike the startup check, this returns a distinct outcome for a disallowed flag instead
        // of treating it like no update.
        if (!otaUpdatesAllowed) return ManualUpdateCheckOutcome.DisabledInBeta
        val updateInfo = checkForUpdate()
        return if (updateInfo != null) {
            ManualUpdateCheckOutcome.UpdateAvailable(updateInfo)
        } else {
            ManualUpdateCheckOutcome.UpToDate
        }
    }
}
