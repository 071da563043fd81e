package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

/** What tapping a Sets-grid cell does. */
sealed interface CatalogueSetTapAction {
    /** Play a locally downloaded track, from `startPositionMs` when it is
     *  non-null. */
    data class PlayOfflineTrack(val track: LivesetItem, val startPositionMs: Long?) : CatalogueSetTapAction

    /** Play the set's album, with the same `startPositionMs` semantics as
     *  [PlayOfflineTrack]. */
    data class PlayAlbum(val albumId: String, val startPositionMs: Long?) : CatalogueSetTapAction

    /** Tap on the set that is already current; `shouldResume` tells whether
     *  to resume playback rather than expand the player. */
    data class ResumeOrExpandCurrent(val shouldResume: Boolean) : CatalogueSetTapAction
}
