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

/**
 * What a tap on a catalogue set does: the set on the deck resumes (when paused) or opens the
 * player, a downloaded set plays its offline track, any other set plays its album; both from the
 * set's resume position when it has one.
 */
fun resolveCatalogueSetTapAction(set: CatalogueSetItem, isPlaying: Boolean): CatalogueSetTapAction = when {
    set.isPlaying || set.isOnDeck -> CatalogueSetTapAction.ResumeOrExpandCurrent(shouldResume = !isPlaying)
    set.offlineTrack != null -> CatalogueSetTapAction.PlayOfflineTrack(set.offlineTrack, set.resumePositionMs)
    else -> CatalogueSetTapAction.PlayAlbum(set.crateItem.id, set.resumePositionMs)
}
