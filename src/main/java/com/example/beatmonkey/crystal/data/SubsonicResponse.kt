/*
 * Carries one Subsonic reply body: status, version and nullable payload fields, each filled only
 * when the reply includes it, plus any error.
 */
package com.example.beatmonkey.crystal.data

data class SubsonicResponse(
    val status: String,
    val version: String?,
    val albumList2: AlbumList2?,
    val album: AlbumInfo?,
    val song: Song?,
    val artists: ArtistsWrapper?,
    val artist: ArtistDetails?,
    val searchResult3: SearchResult3?,
    val starred: StarredItems?,
    val playQueue: PlayQueue? = null,
    val error: SubsonicError?
)
