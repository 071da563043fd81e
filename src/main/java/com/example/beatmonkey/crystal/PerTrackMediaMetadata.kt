/*
 * Decides which media-session metadata to show for a live set, and when tracklist metadata may be
 * attached to the player's current item. resolvePerTrackMediaMetadata finds the current track with
 * resolveCurrentTrack, then builds the title with formatPerTrackMediaTitle and the artist with
 * formatPerTrackMediaArtist. It falls back to set-level values when no track applies. The
 * id-matching functions trim every id and treat a blank one as absent. They then compare media,
 * song and album ids, and usually count an album id only in single-track cases. None of these
 * functions keeps state; callers may pass an isEquivalent comparator, which defaults to plain
 * equality.
 */
package com.example.beatmonkey.crystal

import androidx.media3.common.MediaItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.data.TracklistTrackResponse
import com.example.beatmonkey.crystal.ui.whitelabel.isIdTrack
import com.example.beatmonkey.crystal.ui.whitelabel.resolveCurrentTrack
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/**
 * Chooses the first usable form in order: "artist - title" when both are present, then the title
 * alone, then the set title, then "Liveset". For example, artist "Unknown Artist" (matched in any
 * case) with title "Intro" gives "Intro".
 */
internal fun formatPerTrackMediaTitle(track: TracklistTrackResponse, fallbackSetTitle: String): String {
    // When isIdTrack reports true, the result is an empty string, and the fallback set title is
    // not used.
    if (isIdTrack(track)) return ""
    val trackArtist = track.effectiveArtist.trim()
    val trackTitle = track.effectiveTitle.trim()
    return when {
        trackArtist.isNotBlank() && !trackArtist.equals("Unknown Artist", ignoreCase = true) && trackTitle.isNotBlank() ->
            "$trackArtist - $trackTitle"
        trackTitle.isNotBlank() -> trackTitle
        fallbackSetTitle.isNotBlank() -> fallbackSetTitle
        else -> "Liveset"
    }
}

/**
 * These labels are compared against the lowercased DJ name, so any entry added here must be
 * lowercase.
 */
private val GENERIC_ARTIST_LABELS =
    setOf("unknown dj", "onbekende artiest", "unknown artist")

/**
 * Merges the DJ name with the festival name, or with the set title when the festival is blank,
 * into "DJ @ venue" without repeating the DJ. For example, DJ "Foo" with festival "Foo - Live"
 * gives "Foo @ Live", and festival "Foo @ Bar Fest" gives "Foo @ Bar Fest". Festival "Foobar" does
 * not end the DJ name at a word boundary, so it gives "Foo @ Foobar".
 */
internal fun formatPerTrackMediaArtist(setDjName: String, setFestivalName: String, setTitle: String): String {
    val djName = setDjName.trim()
    val festivalName = setFestivalName.trim()
    var artist = festivalName.ifBlank { setTitle.trim() }
    // A generic DJ label is ignored unless there is no festival or set title; in that case it is
    // still used as the artist.
    if (djName.isNotBlank() && (djName.lowercase() !in GENERIC_ARTIST_LABELS || artist.isBlank())) {
        // A festival equal to the DJ name, ignoring case, falls through to the DJ name alone.
        if (artist.isNotBlank() && !artist.equals(djName, ignoreCase = true)) {
            // When the artist field was set as "DJ @ Festival", don't double the DJ name.
            if (artist.startsWith(djName, ignoreCase = true)) {
                val remainder = artist.substring(djName.length)
                // The character right after the DJ prefix must not be a letter or digit; this
                // stops "Foo" from matching the start of "Foobar".
                val looseMatch = remainder.isEmpty() || !remainder[0].isLetterOrDigit()
                if (looseMatch) {
                    if (remainder.contains(" @ ")) {
                        val venue = remainder.substringAfter(" @ ").trim()
                        if (venue.isNotBlank()) return "$djName @ $venue"
                    }
                    // Strips leading separators from the rest of the text; if nothing is left, or
                    // only the DJ name again, the plain DJ name is returned.
                    return remainder.trimStart(' ', '-', '–', '—', '|', ':', ',', '/').trim()
                        .takeIf { it.isNotBlank() && !it.equals(djName, ignoreCase = true) }
                        ?.let { "$djName @ $it" } ?: djName
                } else {
                    artist = "$djName @ $artist"
                }
            } else {
                artist = "$djName @ $artist"
            }
        } else {
            artist = djName
        }
    }
    // Reached only when both the festival and the title were blank, or the DJ name was generic and
    // ignored while the artist stayed blank.
    if (artist.isBlank()) artist = djName.ifBlank { "Onbekende Artiest" }
    return artist
}

internal fun resolvePerTrackMediaMetadata(
    base: BaseSetMetadata,
    tracklist: TracklistResponse?,
    positionMs: Long
): ResolvedMediaSessionMetadata {
    val fallbackTitle = base.title.ifBlank { "Liveset" }
    val fallbackArtist = base.artist.ifBlank { "Onbekende Artiest" }

    // Without at least one track with a valid timestamp, the position cannot be placed in any
    // track, so set-level metadata is returned with isPerTrack false.
    if (tracklist?.tracks.isNullOrEmpty() || tracklist?.tracks?.none { it.hasValidTimestamp } == true) {
        return ResolvedMediaSessionMetadata(
            title = fallbackTitle,
            artist = fallbackArtist,
            albumTitle = base.albumTitle,
            isPerTrack = false
        )
    }

    val track = resolveCurrentTrack(tracklist, positionMs)
        ?: return ResolvedMediaSessionMetadata(
            title = fallbackTitle,
            artist = fallbackArtist,
            albumTitle = base.albumTitle,
            isPerTrack = false
        )

    // The set title is passed as the fallback, so a track with no title shows the set title rather
    // than "Liveset".
    val title = formatPerTrackMediaTitle(track, fallbackTitle)
    // The artist comes only from set fields, never from the track; the track's own artist appears
    // in the title instead.
    val artist = formatPerTrackMediaArtist(
        setDjName = base.artist,
        setFestivalName = base.albumTitle,
        setTitle = base.title
    )
    // Fall back to the set title when no album title is known.
    val albumTitle = base.albumTitle.ifBlank { fallbackTitle }

    return ResolvedMediaSessionMetadata(
        title = title,
        artist = artist,
        albumTitle = albumTitle,
        isPerTrack = true
    )
}

internal const val EXTRA_BASE_TITLE = "wl_base_title"
internal const val EXTRA_BASE_ARTIST = "wl_base_artist"
internal const val EXTRA_BASE_ALBUM = "wl_base_album"
internal const val EXTRA_IS_PER_TRACK_METADATA = "wl_is_per_track_metadata"
internal const val EXTRA_TRACKLIST_JSON = "wl_tracklist_json"
internal const val EXTRA_TRACKLIST_MEDIA_ID = "wl_tracklist_media_id"
internal const val EXTRA_TRACKLIST_SONG_ID = "wl_tracklist_song_id"
internal const val EXTRA_ALBUM_SONG_COUNT = "albumSongCount"
internal const val EXTRA_CLIENT_UNRESOLVED_ITEM = "wl_client_unresolved_item"

/**
 * Normalizes a tracklist reference into a request path or URL. Blank input gives "", and input
 * containing the short host is returned unchanged. An http URL gets its missing slash before
 * "tracklist" restored. Relative input gets the "/tracklist" prefix, for example "abc/x.html"
 * becomes "/tracklist/abc/x.html" and "/abc" becomes "/tracklist/abc".
 */
internal fun normalizeTracklistRequestPath(rawUrl: String): String {
    val trimmed = rawUrl.trim()
    if (trimmed.isBlank()) return ""
    if (trimmed.contains("1001.tl")) return trimmed
    return when {
        trimmed.startsWith("http") -> trimmed.replace("1001tracklists.comtracklist", "1001tracklists.com/tracklist")
        trimmed.startsWith("/tracklist/") -> trimmed
        trimmed.startsWith("/") -> "/tracklist$trimmed"
        else -> "/tracklist/$trimmed"
    }
}

internal fun shouldIgnoreMetadataOnlyTransition(
    isPlaylistChangedReason: Boolean,
    newMediaId: String?,
    currentMediaId: String?,
    isPerTrackMetadataExtra: Boolean
): Boolean {
    // All three must hold: a playlist-changed reason, the per-track flag, and a current id that is
    // blank or equal to the new one. A transition to a different media id is never ignored.
    return isPlaylistChangedReason &&
        isPerTrackMetadataExtra &&
        (currentMediaId.isNullOrBlank() || newMediaId == currentMediaId)
}

/**
 * Bind [tracklist] to [requestedSetId] only when [tracklistOwnerId] matches.
 */
internal fun resolveOwnedTracklist(
    requestedSetId: String?,
    tracklist: TracklistResponse?,
    tracklistOwnerId: String?,
    isEquivalent: (String, String) -> Boolean = { a, b -> a == b },
): TracklistResponse? {
    if (tracklist == null) return null
    // A blank requested set id or a blank owner id rejects the tracklist, even when the tracklist
    // is present.
    val requested = requestedSetId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val owner = tracklistOwnerId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return if (isEquivalent(requested, owner)) tracklist else null
}

/**
 * Only push metadata when the set matches the tracklist owner and the player's current item,
 * if it has any ids, matches either of them.
 */
internal fun canPushTracklistMetadataToSession(
    setId: String?,
    tracklistOwnerId: String?,
    playerMediaId: String?,
    playerSongId: String?,
    playerAlbumId: String?,
    playerAlbumSongCount: Int? = null,
    isEquivalent: (String, String) -> Boolean = { a, b -> a == b },
): Boolean {
    val requested = setId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    val expected = tracklistOwnerId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    if (!isEquivalent(requested, expected)) return false

    val mediaId = playerMediaId?.trim()?.takeIf { it.isNotEmpty() }
    val songId = playerSongId?.trim()?.takeIf { it.isNotEmpty() }
    val albumId = playerAlbumId?.trim()?.takeIf { it.isNotEmpty() }
    // The album id counts as an identity only when it cannot stand for a larger album. That is the
    // case when there is no song id, when the album equals the song or media id, or when the count
    // is exactly 1. For example, media "m1", song "s1", album "a1" with an unknown count gives the
    // candidates [m1, s1].
    val singleTrackAlbum = albumId != null &&
        (songId == null || albumId == songId || albumId == mediaId || playerAlbumSongCount == 1)
    val candidateIds = buildList {
        mediaId?.let(::add)
        songId?.let(::add)
        if (singleTrackAlbum) add(albumId!!)
    }
    // A player item with no ids has nothing to contradict the match, so the push is allowed.
    if (candidateIds.isEmpty()) return true
    return candidateIds.any { candidate ->
        isEquivalent(requested, candidate) || isEquivalent(expected, candidate)
    }
}

/**
 * Decides whether tracklist metadata for [incomingMediaId] may be applied to the current
 * player state, and whether the incoming id is compatible with that state.
 */
internal fun evaluateTracklistMetadataUpdate(
    incomingMediaId: String?,
    activeMediaId: String?,
    currentAlbumId: String?,
    hasCurrentItem: Boolean,
    currentItemMediaId: String?,
    currentItemSongId: String?,
    currentItemAlbumId: String?,
    activeSongId: String? = null,
    currentAlbumSongCount: Int? = null,
    incomingSongId: String? = null,
): TracklistMetadataUpdateDecision {
    // Without an incoming media id, nothing can be matched, so the update is rejected.
    val incoming = incomingMediaId?.trim()?.takeIf { it.isNotEmpty() }
        ?: return TracklistMetadataUpdateDecision(accept = false, matchesActive = false)
    val incomingSong = incomingSongId?.trim()?.takeIf { it.isNotEmpty() }
    val active = activeMediaId?.trim()?.takeIf { it.isNotEmpty() }
    val activeSong = activeSongId?.trim()?.takeIf { it.isNotEmpty() }
    val albumId = currentAlbumId?.trim()?.takeIf { it.isNotEmpty() }
    val currentMediaId = currentItemMediaId?.trim()?.takeIf { it.isNotEmpty() }
    val currentSongId = currentItemSongId?.trim()?.takeIf { it.isNotEmpty() }
    val currentAlbumId = currentItemAlbumId?.trim()?.takeIf { it.isNotEmpty() }
    // The current item's song id takes priority over the active song id as the identity of the set
    // now playing.
    val currentSetId = currentSongId ?: activeSong

    // A known song id on both sides that differs rejects the update outright, whatever the media
    // ids say.
    if (incomingSong != null && currentSetId != null && incomingSong != currentSetId) {
        return TracklistMetadataUpdateDecision(accept = false, matchesActive = false)
    }

    val compatibleIds = LinkedHashSet<String>()
    active?.let(compatibleIds::add)
    activeSong?.let(compatibleIds::add)
    currentMediaId?.let(compatibleIds::add)
    currentSongId?.let(compatibleIds::add)
    val albumCandidates = listOfNotNull(albumId, currentAlbumId)
    // An album id only counts when it matches the current set or the album holds a single track.
    for (candidate in albumCandidates) {
        if (currentSetId == null || candidate == currentSetId || currentAlbumSongCount == 1) {
            compatibleIds.add(candidate)
        }
    }
    // knownIds also holds album ids that failed the check above. An album id alone therefore still
    // counts as a witness, and acceptance then depends on compatibility.
    val knownIds = LinkedHashSet<String>()
    knownIds.addAll(compatibleIds)
    knownIds.addAll(albumCandidates)
    // A matching song id is enough even when the incoming media id is not listed. For example,
    // incoming "x" with song "s" and a current song "s" is compatible.
    val isCompatibleIncomingId = incoming in compatibleIds ||
        (incomingSong != null && currentSetId != null && incomingSong == currentSetId)
    val hasMetadataWitness = hasCurrentItem || knownIds.isNotEmpty()
    // With no current item and no known ids, the update is applied.
    return TracklistMetadataUpdateDecision(
        accept = if (hasMetadataWitness) isCompatibleIncomingId else true,
        matchesActive = isCompatibleIncomingId,
    )
}

internal fun shouldKeepPlaybackServiceTracklist(
    activeTracklistMediaId: String?,
    activeTracklistSongId: String?,
    itemMediaId: String?,
    itemSongId: String?,
    itemAlbumId: String?,
    itemAlbumSongCount: Int? = null,
): Boolean {
    val activeMediaId = activeTracklistMediaId?.trim()?.takeIf { it.isNotEmpty() }
    val activeSongId = activeTracklistSongId?.trim()?.takeIf { it.isNotEmpty() }
    // With no active tracklist ids, there is nothing to keep.
    if (activeMediaId == null && activeSongId == null) return false

    val nextMediaId = itemMediaId?.trim()?.takeIf { it.isNotEmpty() }
    val nextSongId = itemSongId?.trim()?.takeIf { it.isNotEmpty() }
    val nextAlbumId = itemAlbumId?.trim()?.takeIf { it.isNotEmpty() }

    // Song identity decides alone when both sides have a song id.
    if (activeSongId != null && nextSongId != null) return activeSongId == nextSongId
    // When either side lacks a song id, a media id may match the other side's media or song id in
    // either direction.
    if (activeMediaId != null && nextMediaId != null && activeMediaId == nextMediaId) return true
    if (activeMediaId != null && nextSongId != null && activeMediaId == nextSongId) return true
    if (activeSongId != null && nextMediaId != null && activeSongId == nextMediaId) return true

    // Last resort is the album id, which must equal the active media id. Because && binds tighter
    // than ||, the item must either have exactly one song, or have no song id and a media id that
    // is absent or equal to the album id.
    return nextAlbumId != null &&
        (itemAlbumSongCount == 1 || nextSongId == null && (nextMediaId == null || nextMediaId == nextAlbumId)) &&
        activeMediaId != null && activeMediaId == nextAlbumId
}

internal fun resolvePlaybackServiceTracklistCacheIds(
    mediaId: String?,
    songId: String?,
    albumId: String?,
    albumSongCount: Int? = null,
): Pair<String?, String?> {
    val itemMediaId = mediaId?.trim()?.takeIf { it.isNotEmpty() }
    val itemSongId = songId?.trim()?.takeIf { it.isNotEmpty() }
    val itemAlbumId = albumId?.trim()?.takeIf { it.isNotEmpty() }
    // The primary id prefers the song id, then the media id, then the album id.
    val primary = itemSongId ?: itemMediaId ?: itemAlbumId
    val alias = when {
        // The media id becomes an alias when it differs from the primary and is not the album id,
        // unless the album holds a single track. For example, song "s", media "m", album "m" gives
        // the alias null, but with a count of 1 it gives "m".
        itemMediaId != null && itemMediaId != primary && (itemMediaId != itemAlbumId || albumSongCount == 1) -> {
            itemMediaId
        }
        itemAlbumId != null && itemAlbumId != primary && albumSongCount == 1 -> itemAlbumId
        else -> null
    }
    return primary to alias
}

/**
 * Returns whether an external MediaItem should be synced: true when no set is playing or when
 * the item matches the playing set by neither media id, song id nor single-track album id.
 */
internal fun resolveExternalMediaItemSync(
    currentPlayingSetId: String?,
    playerMediaId: String?,
    playerSongId: String?,
    playerAlbumId: String?,
    playerAlbumSongCount: Int? = null,
    isEquivalent: (String, String) -> Boolean = { a, b -> a == b },
): Boolean {
    // A player item without a media id is never synced, and when no set is playing, any item with
    // a media id is synced.
    val incoming = playerMediaId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    val current = currentPlayingSetId?.trim()?.takeIf { it.isNotEmpty() } ?: return true
    // Plain equality is checked first, so identical ids match even when a custom comparator would
    // reject them.
    if (current == incoming || isEquivalent(current, incoming)) return false

    val incomingSongId = playerSongId?.trim()?.takeIf { it.isNotEmpty() }
    if (incomingSongId != null && (current == incomingSongId || isEquivalent(current, incomingSongId))) {
        return false
    }

    val incomingAlbumId = playerAlbumId?.trim()?.takeIf { it.isNotEmpty() }
    // An album id counts only when the album is known to hold exactly one song.
    if (incomingAlbumId != null &&
        playerAlbumSongCount == 1 &&
        (current == incomingAlbumId || isEquivalent(current, incomingAlbumId))
    ) {
        return false
    }

    return true
}

/**
 * An item flagged as client-unresolved stays unconfirmed until it carries a non-blank song id.
 */
internal fun isUnconfirmedClientMediaItem(
    hasClientUnresolvedFlag: Boolean,
    songId: String?,
): Boolean = hasClientUnresolvedFlag && songId?.trim()?.isNotEmpty() != true

/**
 * Returns the decoded, trimmed query value of an http(s) URI whose path ends in
 * `/rest/stream` or `/rest/stream.view`, or null when there is none.
 */
internal fun extractCanonicalStreamSongId(streamUri: String?): String? {
    val trimmed = streamUri?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A malformed URI yields null instead of an exception.
    val uri = try {
        URI(trimmed)
    } catch (_: Exception) {
        return null
    }
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if (scheme != "http" && scheme != "https") return null
    // Trailing slashes are removed, so ".../rest/stream/" still matches.
    val path = uri.path?.trimEnd('/') ?: return null
    if (!path.endsWith("/rest/stream") && !path.endsWith("/rest/stream.view")) return null
    uri.rawQuery?.split('&')?.forEach { pair ->
        val separator = pair.indexOf('=')
        if (separator <= 0) return@forEach
        // The key is compared raw and case-sensitively, so only a literal "id" matches.
        if (pair.substring(0, separator) != "id") return@forEach
        // This return leaves the whole function, not just the lambda. The first "id" pair decides
        // alone, and a blank value gives null even when a later "id" pair exists.
        return pair.substring(separator + 1)
            .let { encoded ->
                try {
                    // Decoding turns "+" into a space and percent escapes into characters. For
                    // example, "abc%20" becomes "abc " and is then trimmed to "abc". Malformed
                    // escapes keep the encoded text.
                    URLDecoder.decode(encoded, "UTF-8")
                } catch (_: Exception) {
                    encoded
                }
            }
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }
    return null
}

/**
 * The song id taken from the stream URI wins over the one from the extras.
 */
internal fun resolveConfirmedPlaybackSongId(extrasSongId: String?, streamUri: String?): String? =
    extractCanonicalStreamSongId(streamUri) ?: extrasSongId?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Picks the song id for a tracklist push: the player song when it is equivalent to the owner,
 * then the owner, then the requested set id when it is compatible with the owner.
 */
internal fun resolveTracklistPushSongId(
    setId: String?,
    tracklistOwnerId: String?,
    playerSongId: String?,
    isEquivalent: (String, String) -> Boolean = { a, b -> a == b },
): String? {
    val owner = tracklistOwnerId?.trim()?.takeIf { it.isNotEmpty() }
    val requested = setId?.trim()?.takeIf { it.isNotEmpty() }
    val song = playerSongId?.trim()?.takeIf { it.isNotEmpty() }
    // The player's song is returned only when it is equivalent to the owner; this step does not
    // check the "al-" prefix.
    if (song != null && owner != null && isEquivalent(owner, song)) return song
    // An owner id starting with "al-" is never returned here. Control falls through to the
    // requested id instead.
    if (owner != null && !owner.startsWith("al-")) return owner
    // For example, owner "al-7", no song and requested "s9" with the default comparator give null,
    // because "s9" is not equivalent to "al-7".
    if (
        requested != null &&
        !requested.startsWith("al-") &&
        (owner == null || isEquivalent(owner, requested))
    ) {
        return requested
    }
    return null
}

/**
 * Copies the item with its request metadata search query set to "wl_resync_" plus the generation.
 * Other request metadata is kept, so different generations give items that differ only in that
 * query.
 */
internal fun buildControllerResyncMediaItem(item: MediaItem, generation: Long): MediaItem {
    val query = "wl_resync_$generation"
    return item.buildUpon()
        .setRequestMetadata(
            item.requestMetadata.buildUpon()
                .setSearchQuery(query)
                .build(),
        )
        .build()
}
