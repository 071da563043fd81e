/*
 * Lazy-list item body that shows the offline storage card from the downloaded set list, the total
 * offline bytes and the free bytes fixed at construction.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope

import com.example.beatmonkey.crystal.data.LivesetItem

internal class OfflineStorageItem(
    private val downloadedTracks: List<LivesetItem>,
    private val totalOfflineBytes: Long,
    private val freeStorageBytes: Long
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only the number of downloaded sets reaches the card.
        OfflineStorageCard(downloadedTracks.size, totalOfflineBytes, freeStorageBytes)
    }
}
