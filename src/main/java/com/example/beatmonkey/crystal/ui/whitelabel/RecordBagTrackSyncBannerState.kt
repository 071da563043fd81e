/*
 * Immutable snapshot of a sync banner: loading flag, pending count, optional error.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

data class RecordBagTrackSyncBannerState(
    val isLoading: Boolean,
    val pendingCount: Int,
    val errorMessage: String?,
)
