/*
 * Provides the content of the AnimatedVisibility block that holds the update banner. It wraps the
 * banner in WhiteLabelTheme with the current theme id and dynamic colour turned off. The banner
 * itself comes from MainScreenUpdateBannerContent. It is passed through rememberComposableLambda,
 * so the same lambda instance is kept across recompositions and receives newly captured values.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.beatmonkey.crystal.data.UpdateInfo
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelTheme
import kotlin.Function3

private class MainScreenUpdateBannerSlot(
    private val themeId: State<Int>,
    private val info: UpdateInfo,
    private val context: Context,
    private val showUpdateBanner: MutableState<Boolean>,
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
  override operator fun invoke(
    `$this$AnimatedVisibility`: AnimatedVisibilityScope,
    `$composer`: Composer,
    `$changed`: Int
  ) {
    // Unlike the other slots, this block has no skip check: whenever AnimatedVisibility invokes
    // it, the theme and banner are composed again.
    if (isTraceInProgress()) {
      traceEventStart(366927672, `$changed`, -1,
          "com.example.beatmonkey.crystal.ui.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:1912)")
    }
    // Reading themeId.value here ties this block to the theme state, so a theme change re-applies
    // WhiteLabelTheme around the banner.
    WhiteLabelTheme(themeId = themeId.value, dynamicColor = false, content =
        rememberComposableLambda(28766535, true, MainScreenUpdateBannerContent(info = info, context = context, showUpdateBanner = showUpdateBanner), `$composer`, 54),
        `$composer`, 0b110110000, 0b0000)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
