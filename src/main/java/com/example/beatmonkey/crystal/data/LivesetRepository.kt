/*
 * Wraps server calls in suspend functions that return a Result instead of throwing. Each method
 * moves to the IO dispatcher and times only the network call. It then checks the response
 * envelope's status for "ok" and pulls out the payload, using empty or null defaults where parts
 * are missing. Every call writes exactly one DiagnosticsStore event tagged OK, FAILED or ERROR
 * with the elapsed milliseconds. The class keeps no mutable state of its own, so its methods can
 * be called in any order and concurrently; getLivesetAlbums and getAlbumFull reshape the data,
 * while the rest pass it through.
 */
package com.example.beatmonkey.crystal.data

import com.example.beatmonkey.crystal.util.Sanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All network access goes through the injected apiService; getStreamUrl is the one member that
 * goes to NavidromeClient instead and makes no request.
 */
class LivesetRepository(internal val apiService: NavidromeApiService) {

    /**
     * Fetches the most recently added albums (the "new sets") from the server.
     */
    suspend fun getRecentlyAddedSets(): Result<List<Album>> = withContext(Dispatchers.IO) {
        // The start time is taken before the try block so the catch branch can still report how
        // long a thrown call ran before failing.
        val start = System.currentTimeMillis()
        try {
            val response = apiService.getRecentAlbums()
            // Duration is measured right after the call returns and before any parsing, so it
            // covers only the round trip and never the list handling that follows.
            val duration = System.currentTimeMillis() - start
            
            // Only the exact string "ok" counts as success; any other status, including a missing
            // error block, goes to the FAILED branch.
            if (response.subsonicResponse.status == "ok") {
                // A successful response with no album list yields an empty list, so callers never
                // get null on success.
                val albums = response.subsonicResponse.albumList2?.album ?: emptyList()
                DiagnosticsStore.recordApiEvent("getRecentlyAddedSets", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(albums)
            } else {
                // When the server gives no error message, a fixed fallback text is used, so the
                // failure Result always has a non-null message.
                val errorMessage = response.subsonicResponse.error?.message ?: "Unknown API Error"
                DiagnosticsStore.recordApiEvent("getRecentlyAddedSets", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            // Only the sanitized form of the exception goes into diagnostics, while the untouched
            // exception is returned to the caller in the Result.
            DiagnosticsStore.recordApiEvent("getRecentlyAddedSets", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * Fetches all albums tagged with a specific genre.
     * Uses the album list with type 'byGenre'.
     */
    suspend fun getAlbumsByGenre(genre: String = "Liveset", size: Int = 1000): Result<List<Album>> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            // The genre filter is left to the server; nothing is filtered on the client side, and
            // at most size albums come back (default 1000).
            val response = apiService.getAlbumList2(type = "byGenre", genre = genre, size = size)
            val duration = System.currentTimeMillis() - start
            
            if (response.subsonicResponse.status == "ok") {
                val albums = response.subsonicResponse.albumList2?.album ?: emptyList()
                DiagnosticsStore.recordApiEvent("getAlbumsByGenre", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(albums)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Unknown API Error"
                DiagnosticsStore.recordApiEvent("getAlbumsByGenre", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("getAlbumsByGenre", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * Fetches albums and keeps those that are likely festival/DJ sets.
     * An album is kept when its name contains:
     * - a year from 2020 to 2029 or a known festival/venue name
     * - "Live @" / "Live At" / "Set @" / "Set At" style naming
     */
    suspend fun getLivesetAlbums(): Result<List<Album>> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            // Only one alphabetical page of up to 1000 albums is fetched, so albums past that page
            // are never checked by the filter below.
            val response = apiService.getAlbumList2(type = "alphabeticalByName", size = 1000)
            val duration = System.currentTimeMillis() - start
            
            if (response.subsonicResponse.status == "ok") {
                val albums = response.subsonicResponse.albumList2?.album ?: emptyList()
                
                // Keep only albums whose name matches one of the liveset patterns
                val livesetAlbums = albums.filter { album ->
                    val nameLower = album.name.lowercase()
                    
                    // Festival, year and "live at" style patterns
                    val patterns = listOf(
                        "2020", "2021", "2022", "2023", "2024", "2025", "2026", "2027", "2028", "2029",
                        "festival", "tomorrowland", "edc ", "coachella", "ultra", "ibiza", "pacha",
                        "awakenings", "burning man", "defqon", "live @", "live at", "set @", "set at"
                    )
                    
                    // Matching is a plain substring test on the lowercased name, so case does not
                    // matter. For example, "Sunset Session LIVE AT The Beach" becomes "sunset
                    // session live at the beach" and is kept via "live at". A pattern such as
                    // "ultra" also matches any longer word that contains it, and "edc " needs a
                    // trailing space after those letters.
                    patterns.any { pattern -> nameLower.contains(pattern) }
                }
                
                // The OK event is recorded after filtering, but its duration was taken before it,
                // so filtering time is never included.
                DiagnosticsStore.recordApiEvent("getLivesetAlbums", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(livesetAlbums)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "API error"
                DiagnosticsStore.recordApiEvent("getLivesetAlbums", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("getLivesetAlbums", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * The type string goes to the server unchanged, so the ordering is whatever the server applies
     * for that value; the default asks for alphabetical by name, up to 1000 albums.
     */
    suspend fun getAlbums(type: String = "alphabeticalByName", size: Int = 1000): Result<List<Album>> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            val response = apiService.getAlbumList2(type = type, size = size)
            val duration = System.currentTimeMillis() - start
            
            if (response.subsonicResponse.status == "ok") {
                val albums = response.subsonicResponse.albumList2?.album ?: emptyList()
                DiagnosticsStore.recordApiEvent("getAlbums", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(albums)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Unknown API Error"
                DiagnosticsStore.recordApiEvent("getAlbums", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("getAlbums", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * The result counts as a success only when the status is ok and an album body is present. The
     * server's album is copied field by field into a new Album, so its song list is left out; an
     * ok status with no album still fails with "Album not found".
     */
    suspend fun getAlbum(albumId: String): Result<Album> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            val response = apiService.getAlbumDetails(albumId)
            val duration = System.currentTimeMillis() - start
            val apiAlbum = response.subsonicResponse.album
            
            if (response.subsonicResponse.status == "ok" && apiAlbum != null) {
                val album = Album(
                    id = apiAlbum.id,
                    name = apiAlbum.name,
                    artist = apiAlbum.artist,
                    title = apiAlbum.title,
                    coverArt = apiAlbum.coverArt,
                    songCount = apiAlbum.songCount,
                    duration = apiAlbum.duration
                )
                DiagnosticsStore.recordApiEvent("getAlbum", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(album)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Album not found"
                DiagnosticsStore.recordApiEvent("getAlbum", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("getAlbum", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * This uses the same endpoint as getAlbum but is more lenient. An ok response without an album
     * body gives an empty song list instead of a failure.
     */
    suspend fun getAlbumSongs(albumId: String): Result<List<Song>> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            val response = apiService.getAlbumDetails(albumId)
            val duration = System.currentTimeMillis() - start
            
            if (response.subsonicResponse.status == "ok") {
                val songs = response.subsonicResponse.album?.song ?: emptyList()
                DiagnosticsStore.recordApiEvent("getAlbumSongs", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(songs)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Unknown API Error"
                DiagnosticsStore.recordApiEvent("getAlbumSongs", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("getAlbumSongs", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * A missing song body is treated like a server error, so the caller always gets either a
     * non-null Song or a failure.
     */
    suspend fun getSong(songId: String): Result<Song> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            val response = apiService.getSong(songId)
            val duration = System.currentTimeMillis() - start

            val song = response.subsonicResponse.song
            if (response.subsonicResponse.status == "ok" && song != null) {
                DiagnosticsStore.recordApiEvent("getSong", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(song)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Song not found"
                DiagnosticsStore.recordApiEvent("getSong", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                // Unlike the other methods, this failure carries the server's error code (possibly
                // null) inside ShareSongLookupException, so callers can branch on the code instead
                // of parsing the message.
                Result.failure(ShareSongLookupException(response.subsonicResponse.error?.code, errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("getSong", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * Fetches album metadata and songs in a single call.
     */
    suspend fun getAlbumFull(albumId: String): Result<Pair<Album, List<Song>>> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            val response = apiService.getAlbumDetails(albumId)
            val duration = System.currentTimeMillis() - start
            val apiAlbum = response.subsonicResponse.album
            
            if (response.subsonicResponse.status == "ok" && apiAlbum != null) {
                val album = Album(
                    id = apiAlbum.id,
                    name = apiAlbum.name,
                    artist = apiAlbum.artist,
                    title = apiAlbum.title,
                    coverArt = apiAlbum.coverArt,
                    songCount = apiAlbum.songCount,
                    duration = apiAlbum.duration
                )
                // A null song list in an ok response becomes an empty list, so the Pair always
                // holds a usable list even for an album with no tracks.
                val songs = apiAlbum.song ?: emptyList()
                DiagnosticsStore.recordApiEvent("getAlbumFull", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(Pair(album, songs))
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Album not found"
                DiagnosticsStore.recordApiEvent("getAlbumFull", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("getAlbumFull", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * Resolves a share token by fetching all shares and matching the token
     * against the share id or the last path segment of the share URL.
     * Returns the first Song found in the matching share, or null if not found.
     */
    suspend fun resolveShareToken(shareToken: String): Result<Song?> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            val response = apiService.getShares()
            val duration = System.currentTimeMillis() - start
            
            if (response.subsonicResponse.status == "ok") {
                val shares = response.subsonicResponse.shares?.share ?: emptyList()
                // A share matches when its id equals the token or when the last segment of its URL
                // does. For a URL ending "/share/abc123/", trimEnd drops the final slash and
                // substringAfterLast gives "abc123". Only the first match in server order is used.
                val matchingShare = shares.firstOrNull { share ->
                    share.id == shareToken || share.url?.trimEnd('/')?.substringAfterLast('/') == shareToken
                }
                DiagnosticsStore.recordApiEvent("resolveShareToken", "OK", duration, statusRaw = response.subsonicResponse.status)
                // A successful Result can still hold null: when no share matches, or when the
                // matching share has no entries. Only the first entry of the share is returned.
                Result.success(matchingShare?.entry?.firstOrNull())
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Share niet gevonden"
                DiagnosticsStore.recordApiEvent("resolveShareToken", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("resolveShareToken", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * The URL is built locally through NavidromeClient. No request is made and nothing is recorded
     * in diagnostics.
     */
    fun getStreamUrl(songId: String): String {
        return NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to songId))
    }

    /**
     * Fetches all artists, flattened from the server's alphabetical index.
     */
    suspend fun getArtists(): Result<List<Artist>> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            val response = apiService.getArtists()
            val duration = System.currentTimeMillis() - start

            if (response.subsonicResponse.status == "ok") {
                // The server groups artists by index. This flattens the groups in order, and null
                // groups add nothing; for example, index A=[x, y] and index B=null give [x, y].
                val artists = response.subsonicResponse.artists?.index?.flatMap { index -> index.artist ?: emptyList() } ?: emptyList()
                DiagnosticsStore.recordApiEvent("getArtists", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(artists)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Unknown API Error"
                DiagnosticsStore.recordApiEvent("getArtists", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("getArtists", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * The albums come from the artist detail response. An ok status with no artist body gives an
     * empty list rather than a failure.
     */
    suspend fun getArtistAlbums(artistId: String): Result<List<Album>> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            val response = apiService.getArtist(artistId)
            val duration = System.currentTimeMillis() - start

            if (response.subsonicResponse.status == "ok") {
                val albums = response.subsonicResponse.artist?.album ?: emptyList()
                DiagnosticsStore.recordApiEvent("getArtistAlbums", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(albums)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Unknown API Error"
                DiagnosticsStore.recordApiEvent("getArtistAlbums", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("getArtistAlbums", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * Diagnostics record this as "search3", matching the endpoint rather than the method name. A
     * successful Result may hold null when the server sends no search block.
     */
    suspend fun search(query: String): Result<SearchResult3?> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            val response = apiService.search3(query)
            val duration = System.currentTimeMillis() - start

            if (response.subsonicResponse.status == "ok") {
                DiagnosticsStore.recordApiEvent("search3", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(response.subsonicResponse.searchResult3)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Unknown API Error"
                DiagnosticsStore.recordApiEvent("search3", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("search3", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * Saves the current song and playback position to the server's play queue.
     */
    suspend fun savePlayQueue(songId: String, positionMs: Long, albumId: String? = null): Result<Unit> = withContext(Dispatchers.IO) {
        // The song id is passed to apiService.savePlayQueue in both of its first two arguments.
        // The position is sent in milliseconds as given, and albumId is not used in the request.
        val start = System.currentTimeMillis()
        try {
            val response = apiService.savePlayQueue(songId, songId, positionMs)
            val duration = System.currentTimeMillis() - start

            if (response.subsonicResponse.status == "ok") {
                DiagnosticsStore.recordApiEvent("savePlayQueue", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(Unit)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Unknown API Error"
                DiagnosticsStore.recordApiEvent("savePlayQueue", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("savePlayQueue", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * The Result can be a success that holds null when the server reports ok but has no saved
     * queue, so callers must check for both.
     */
    suspend fun getPlayQueue(): Result<PlayQueue?> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            val response = apiService.getPlayQueue()
            val duration = System.currentTimeMillis() - start

            if (response.subsonicResponse.status == "ok") {
                DiagnosticsStore.recordApiEvent("getPlayQueue", "OK", duration, statusRaw = response.subsonicResponse.status)
                Result.success(response.subsonicResponse.playQueue)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Unknown API Error"
                DiagnosticsStore.recordApiEvent("getPlayQueue", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("getPlayQueue", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

    /**
     * Fetches starred songs and albums; the combined count is recorded in diagnostics.
     */
    suspend fun getStarred(): Result<StarredItems?> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            val response = apiService.getStarred()
            val duration = System.currentTimeMillis() - start

            if (response.subsonicResponse.status == "ok") {
                val starred = response.subsonicResponse.starred
                // The count adds songs and albums, treating missing lists as zero; for example, 3
                // starred songs and 2 starred albums log itemCount 5, and a null starred block
                // logs 0.
                val count = (starred?.song?.size ?: 0) + (starred?.album?.size ?: 0)
                DiagnosticsStore.recordApiEvent("getStarred", "OK", duration, statusRaw = response.subsonicResponse.status, itemCount = count)
                Result.success(starred)
            } else {
                val errorMessage = response.subsonicResponse.error?.message ?: "Unknown API Error"
                DiagnosticsStore.recordApiEvent("getStarred", "FAILED", duration, statusRaw = response.subsonicResponse.status, errorCode = response.subsonicResponse.error?.code, errorMessage = errorMessage)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            DiagnosticsStore.recordApiEvent("getStarred", "ERROR", duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }
}
