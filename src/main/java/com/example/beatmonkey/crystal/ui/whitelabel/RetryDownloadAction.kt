/*
 * Binds a set to a retry-download callback, giving a no-argument handler that passes the whole
 * set.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

internal class RetryDownloadAction(
    private val onRetryDownload: (LivesetItem) -> Unit,
    private val set: LivesetItem
) : () -> Unit {
    override fun invoke() = onRetryDownload(set)
}
