/*
 * Supplies the studio tab's content: invoke reads the current theme id and Wi-Fi auto-download
 * flag, hands them to StudioScreen and wires its callbacks. Theme changes are saved through the
 * preferences manager in a coroutine on the given scope. The Wi-Fi setting and Google login go to
 * the view model along with the context, and the admin and bug-report actions push routes onto the
 * navigation controller.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.ui.whitelabel.StudioScreen
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelNavController
import com.example.beatmonkey.crystal.ui.whitelabel.WlRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 스튜디오 탭의 콘텐츠 슬롯. 테마, 관리자/버그 리포트 이동, 로그인, Wi-Fi 자동 다운로드 설정을 StudioScreen에 연결한다. */
internal class MainScreenStudioSlot(
    private val coroutineScope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val navController: WhiteLabelNavController,
    private val viewModel: LivesetViewModel,
    private val context: Context,
    private val nestedScrollConnection: NestedScrollConnection,
    private val themeId: State<Int>,
    private val autoDownloadFavoritesOnWifi: State<Boolean>,
) {
    /**
     * Reading themeId and autoDownloadFavoritesOnWifi here ties this body to those states, so it
     * runs again whenever either value changes.
     */
    @Composable
    operator fun invoke() {
        // onThemeChange returns at once while the save runs in coroutineScope. The screen keeps
        // showing themeId.value until that state itself changes, because newThemeId is never
        // passed back to StudioScreen directly.
        StudioScreen(
            themeId = themeId.value,
            onThemeChange = { newThemeId ->
                coroutineScope.launch { prefsManager.saveThemeId(newThemeId) }
            },
            onOpenAdmin = { navController.push(WlRoute.Admin) },
            onOpenBugReport = { navController.push(WlRoute.BugReport) },
            onGoogleLogin = { viewModel.loginWithGoogle(context) },
            autoDownloadFavoritesOnWifi = autoDownloadFavoritesOnWifi.value,
            onAutoDownloadFavoritesOnWifiChange = { enabled ->
                viewModel.setAutoDownloadFavoritesOnWifi(context, enabled)
            },
            nestedScrollConnection = nestedScrollConnection,
            bottomPadding = 24.dp,
        )
    }
}
