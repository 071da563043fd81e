/*
 * Renders the update banner for one UpdateInfo and connects its two actions to the shared
 * showUpdateBanner flag. Dismiss only hides the banner. Download hides it and then asks
 * UpdateChecker to start downloading, passing the same info and context.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.example.beatmonkey.crystal.data.UpdateChecker
import com.example.beatmonkey.crystal.data.UpdateInfo
import kotlin.Function2

internal class MainScreenUpdateBannerContent(
    private val info: UpdateInfo,
    private val context: Context,
    private val showUpdateBanner: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(`$composer`: Composer, `$changed`: Int) {
    if ((`$changed` and 0b0011) != 0b0010 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(28766535, `$changed`, -1,
            "com.example.beatmonkey.crystal.ui.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:1913)")
      }
      // The flag is cleared before startUpdateDownload is called. The banner therefore stays
      // hidden even if starting the download throws, and a second tap cannot reach this callback
      // once the banner is gone.
      UpdateBanner(info = info, onDismiss = {
          showUpdateBanner.value = false
      }, onDownload = {
          showUpdateBanner.value = false
          UpdateChecker.startUpdateDownload(context= context, updateInfo = info)
      }, modifier = Modifier, `$composer` = `$composer`, `$changed` = 0b110000,
          `$default` = 0b001000)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
