/*
 * Shows the admin screen, sending back presses to a navigation pop and scroll events to the shared
 * nested-scroll connection.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelNavController

internal class MainScreenAdminSlot(
    private val viewModel: LivesetViewModel,
    private val navController: WhiteLabelNavController,
    private val nestedScrollConnection: NestedScrollConnection,
    private val useLegacyShell: Boolean,
) {
    @Composable
    operator fun invoke() {
        // With useLegacyShell true the bottom content padding is 120.dp; otherwise it is 24.dp.
        AdminScreen(
            viewModel = viewModel,
            onBack = {
                navController.pop()
            },
            connection = nestedScrollConnection,
            bottomPadding = if (useLegacyShell) 120.dp else 24.dp,
        )
    }
}
