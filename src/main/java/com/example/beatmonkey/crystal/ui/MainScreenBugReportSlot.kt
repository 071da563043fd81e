/*
 * Shows the bug report screen, whose only wired action is back, which pops the navigation stack.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.Composable
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelNavController

internal class MainScreenBugReportSlot(
    private val navController: WhiteLabelNavController,
) {
    @Composable
    operator fun invoke() {
        BugReportScreen(
            onBack = {
                navController.pop()
            },
        )
    }
}
