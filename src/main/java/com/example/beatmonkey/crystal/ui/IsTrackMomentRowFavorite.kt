/*
 * The favorite check the set pages run for one tracklist row: the same matching as
 * LivesetViewModel.isTrackMomentFavorited, over the key set and moment list the caller read.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.TrackMomentIdentity
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot

/** [setId] is the set the row's [snapshot] was built for; the snapshot carries it. */
@Suppress("UNUSED_PARAMETER")
fun isTrackMomentRowFavorite(
    setId: String,
    snapshot: TrackMomentSnapshot,
    favoriteMomentKeys: Set<String>,
    momentsWithoutVerifiedTitle: List<TrackMomentSnapshot>,
): Boolean {
    if (!TrackMomentIdentity.isValidStartSeconds(snapshot.startSeconds)) return false
    val rawKey = TrackMomentIdentity.resolveMomentKey(snapshot)
    val localKey = TrackMomentIdentity.computeLocalMomentKey(snapshot)
    if (rawKey in favoriteMomentKeys || localKey in favoriteMomentKeys) return true
    return momentsWithoutVerifiedTitle.any { moment ->
        val momentRawKey = moment.momentKey
            ?.let { TrackMomentIdentity.trimPythonWhitespace(it) }
            ?.takeIf { it.isNotEmpty() }
        if (momentRawKey != null && (momentRawKey == rawKey || momentRawKey == localKey)) return@any true
        TrackMomentIdentity.isValidStartSeconds(moment.startSeconds) &&
            TrackMomentIdentity.computeLocalMomentKey(moment) == localKey
    }
}
