package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

/** Everything the Sets grid needs to render one cell: the crate item plus
 *  per-set state. */
data class CatalogueSetItem(
    val crateItem: CrateItem,
    val durationSeconds: Long,
    val isNew: Boolean,
    val isPlaying: Boolean,
    val isOnDeck: Boolean,
    val isOffline: Boolean,
    val isDownloading: Boolean,
    val isInBag: Boolean,
    /** Playback progress of this set; null when none is available. */
    val progressFraction: Float?,
    val hasPlaybackProgress: Boolean,
    /** Downloaded track for this set, if one was found; null otherwise. */
    val offlineTrack: LivesetItem? = null,
    /** Playback position to resume from, in milliseconds; null when there
     *  is none. */
    val resumePositionMs: Long? = null,
)
