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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.core.content.edit
import kotlin.Function2

internal class MainScreenNotificationPermissionSlot(
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showNotificationPermissionDialog: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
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
      })
  }
}
