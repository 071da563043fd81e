/*
 * Shows the notification-permission dialog and records in shared preferences that the user has
 * been prompted, whichever button they press. Dismiss hides the dialog and writes the flag. Allow
 * does the same, then on Android 13 and later launches the system request for POST_NOTIFICATIONS
 * through the supplied launcher. The result of that request goes back to whoever created the
 * launcher, not to this class.
 */
package com.example.beatmonkey.crystal.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.core.content.edit
import kotlin.Function2

private class MainScreenNotificationPermissionSlot(
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showNotificationPermissionDialog: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(`$composer`: Composer, `$changed`: Int) {
    if ((`$changed` and 0b0011) != 0b0010 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(948301144, `$changed`, -1,
            "com.example.beatmonkey.crystal.ui.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:1883)")
      }
      // Both buttons hide the dialog first, then set "notification_permission_prompted" to true
      // through the edit extension, which applies the change asynchronously by default. The flag
      // is therefore stored even if the user later declines the system prompt.
      NotificationPermissionDialog(onDismiss = {
          showNotificationPermissionDialog.value = false
          context.getSharedPreferences("beatmonkey_prefs", Context.MODE_PRIVATE).edit {
              putBoolean("notification_permission_prompted", true) }
      }, onAllow = {
          showNotificationPermissionDialog.value = false
          context.getSharedPreferences("beatmonkey_prefs", Context.MODE_PRIVATE).edit {
              putBoolean("notification_permission_prompted", true) }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 there is no runtime request for this permission, so on older devices
            // Allow only hides the dialog and stores the flag.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
          }
      }, `$composer`, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
