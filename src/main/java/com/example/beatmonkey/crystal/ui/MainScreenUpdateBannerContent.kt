/*
 * Renders the update banner for one UpdateInfo and connects its two actions to the shared
 * showUpdateBanner flag. Dismiss only hides the banner. Download hides it and then asks
 * UpdateChecker to start downloading, passing the same info and context.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.Composable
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
) {
  @Composable
  operator fun invoke() {
      UpdateBanner(updateInfo = info, onDismiss = {
          showUpdateBanner.value = false
      }, onDownload = {
          showUpdateBanner.value = false
          UpdateChecker.startUpdateDownload(context= context, updateInfo = info)
      })
  }
}
