/*
 * Saves a playback position through the preferences manager, keyed by the item's media id.
 */
package com.example.beatmonkey.crystal

import androidx.media3.common.MediaItem

internal suspend fun PlaybackService.persistItemPosition(
    item: MediaItem,
    pos: Long
) {
    prefsManager.savePlaybackPosition(item.mediaId, pos)
}
