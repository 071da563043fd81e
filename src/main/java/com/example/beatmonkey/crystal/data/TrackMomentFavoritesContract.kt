/*
 * Builds a TrackMomentSnapshot from a favorite item DTO, filling gaps from an optional earlier
 * snapshot. A nonblank value from the item wins, and a blank or null one falls back to the
 * snapshot. Whether the item has its own set id decides where start seconds come from, so an item
 * with no set id takes the fallback's position and display time together.
 */
package com.example.beatmonkey.crystal.data

fun TrackMomentFavoriteItemDto.toTrackMomentSnapshot(
    fallbackSnapshot: TrackMomentSnapshot? = null,
    fallbackRowIndex: Int? = null,
): TrackMomentSnapshot {
    val item = unwrapItem()
    val explicitSetId = item.set_id?.takeIf { it.isNotBlank() }
    // With no set id on either side, setId becomes an empty string, never null.
    val resolvedSetId = explicitSetId ?: fallbackSnapshot?.setId.orEmpty()
    val explicitMediaId = item.media_id?.takeIf { it.isNotBlank() }
    // The media id falls back to the snapshot's media id and then to the resolved set id.
    val resolvedMediaId = explicitMediaId ?: fallbackSnapshot?.mediaId ?: resolvedSetId
    // Example: a blank item set_id with fallback startSeconds 90 gives 90, but an item set_id "s2"
    // with null start_seconds gives null, not 90.
    val resolvedStartSeconds = if (explicitSetId != null) {
        item.start_seconds
    } else {
        fallbackSnapshot?.startSeconds
    }
    // The fallback display time is only reused when the item carries no set id of its own.
    val fallbackDisplayTime = fallbackSnapshot?.displayTime?.takeIf { explicitSetId == null && it.isNotBlank() }
    return TrackMomentSnapshot(
        momentKey = (item.moment_key ?: moment_key)?.takeIf { it.isNotBlank() } ?: fallbackSnapshot?.momentKey,
        setId = resolvedSetId,
        mediaId = resolvedMediaId,
        startSeconds = resolvedStartSeconds,
        artist = item.artist?.takeIf { it.isNotBlank() } ?: fallbackSnapshot?.artist.orEmpty(),
        title = item.title?.takeIf { it.isNotBlank() } ?: fallbackSnapshot?.title.orEmpty(),
        remix = item.remix?.takeIf { it.isNotBlank() } ?: fallbackSnapshot?.remix,
        rawTitle = item.raw_title?.takeIf { it.isNotBlank() } ?: fallbackSnapshot?.rawTitle,
        displayTime = item.display_time?.takeIf { it.isNotBlank() }
            ?: if (resolvedStartSeconds != null) {
                TrackMomentIdentity.formatCueSeconds(resolvedStartSeconds)
            } else {
                fallbackDisplayTime ?: "--:--"
            },
        setTitle = item.set_title?.takeIf { it.isNotBlank() } ?: fallbackSnapshot?.setTitle,
        djName = item.dj_name?.takeIf { it.isNotBlank() } ?: fallbackSnapshot?.djName,
        sourceRowIndex = fallbackRowIndex ?: fallbackSnapshot?.sourceRowIndex,
    )
}
