/*
 * Row-scoped button content that shows the localized cancel label in the theme's ink2 color.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class CancelButtonLabel(
    private val colors: WhiteLabelColors
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // changed = 16 gives 16 and 0x11 = 16, so while the composer is skipping the old label is
        // kept, while changed = 17 gives 17 and the label is composed again.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace events wrap the body only while a trace is recording, and each start must be
            // matched by the end below on the same path.
            if (isTraceInProgress()) {
                traceEventStart(
                    1799556232, changed, -1,
                    "com.example.beatmonkey.crystal.ui.whitelabel.RecordBagScreen.<anonymous>.<anonymous>.<anonymous> (RecordBagScreen.kt:758)"
                )
            }
            Text(
                text = stringResource(R.string.wl_set_add_tl_cancel),
                color = colors.ink2
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
