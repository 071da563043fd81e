/*
 * Lazy-list item body that shows the offline storage card from the downloaded set list, the total
 * offline bytes and the free bytes fixed at construction.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.beatmonkey.crystal.data.LivesetItem

internal class OfflineStorageItem(
    private val downloadedTracks: List<LivesetItem>,
    private val totalOfflineBytes: Long,
    private val freeStorageBytes: Long
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // The group is skipped only when the flags allow it and the composer is skipping: changed
        // = 16 gives 16 and 0x11 = 16, so the previous output is kept, while changed = 17 gives 17
        // and the card is composed.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    258044692, changed, -1,
                    "com.example.beatmonkey.crystal.ui.whitelabel.RecordBagScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecordBagScreen.kt:687)"
                )
            }
            // Only the number of downloaded sets reaches the card, and the trailing 0 passes no
            // changed flags on.
            OfflineStorageCard(downloadedTracks.size, totalOfflineBytes, freeStorageBytes, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
