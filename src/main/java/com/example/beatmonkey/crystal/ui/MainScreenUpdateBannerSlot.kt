/*
 * Provides the content of the AnimatedVisibility block that holds the update banner. It wraps the
 * banner in WhiteLabelTheme with the current theme id and dynamic colour turned off. The banner
 * itself comes from MainScreenUpdateBannerContent. It is passed through rememberComposableLambda,
 * so the same lambda instance is kept across recompositions and receives newly captured values.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.beatmonkey.crystal.data.UpdateInfo
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelTheme
import kotlin.Function3

internal class MainScreenUpdateBannerSlot(
    private val themeId: State<Int>,
    private val info: UpdateInfo,
    private val context: Context,
    private val showUpdateBanner: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    WhiteLabelTheme(paletteId = themeId.value) {
      MainScreenUpdateBannerContent(info = info, context = context, showUpdateBanner = showUpdateBanner)()
    }
  }
}
