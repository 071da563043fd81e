/*
 * Stand-in for the user's Subsonic (Navidrome) music server, `/rest/...` on any of the app's host names: token auth
 * (t = md5(password + s) for user u, error 40 otherwise), the library calls the app's NavidromeApiService makes,
 * answered from LibraryState, plus stream (WAV) and getCoverArt (PNG).
 */
package com.example.beatmonkey.crystal.stubs.server

import java.time.Instant

object SubsonicApi {
    private const val VERSION = "1.16.1"

    fun handle(call: Call): Boolean {
        if (call.segments.firstOrNull() != "rest" || call.segments.size != 2) return false
        val state = call.state
        val user = synchronized(state) { authenticate(call) } ?: return true
        when (call.segments[1].removeSuffix(".view")) {
            "stream", "download" -> stream(call)
            "getCoverArt" -> {
                val id = call.q("id").orEmpty()
                // Without a size the stub always draws a 300-pixel PNG, where a Subsonic server
                // returns the stored image at its own size.
                if (synchronized(state) { state.hasCover(id) }) call.bytes(200, "image/png", Media.png(id, call.q("size")?.toIntOrNull() ?: 300))
                else error(call, 70, "Cover art not found", 404)
            }
            else -> synchronized(state) { api(call, state, user) }
        }
        return true
    }

    private fun api(call: Call, state: LibraryState, user: User) {
        fun ok(vararg pairs: Pair<String, Any?>) = call.json(200, mapOf("subsonic-response" to mapOf("status" to "ok", "version" to VERSION) + pairs))
        when (call.segments[1].removeSuffix(".view")) {
            "ping" -> ok()
            "getAlbumList2" -> {
                val size = call.q("size")?.toIntOrNull() ?: 10
                val offset = call.q("offset")?.toIntOrNull() ?: 0
                // A missing or unknown type falls back to alphabetical by name, where the Subsonic
                // API requires type and gives random, frequent, recent and byYear lists their own
                // order; size has no 500 cap here either.
                val list = when (call.q("type")) {
                    "newest" -> state.albums.sortedByDescending { it.created }
                    "byGenre" -> state.albums.filter { it.genre.equals(call.q("genre"), true) }.sortedBy { it.name.lowercase() }
                    "starred" -> state.albums.filter { it.starred != null }.sortedBy { it.name.lowercase() }
                    "alphabeticalByArtist" -> state.albums.sortedBy { it.artist.lowercase() }
                    else -> state.albums.sortedBy { it.name.lowercase() }
                }
                ok("albumList2" to mapOf("album" to list.drop(offset).take(size).map { album(it) }))
            }
            "getAlbum" -> state.album(call.q("id"))?.let { a -> ok("album" to album(a) + ("song" to a.songs.map { song(a, it) })) }
                ?: error(call, 70, "Album not found")
            "getSong" -> state.song(call.q("id"))?.let { (a, s) -> ok("song" to song(a, s)) } ?: error(call, 70, "Song not found")
            "getArtists" -> ok("artists" to mapOf("ignoredArticles" to "", "index" to
                state.artistNames().filter { n -> state.albums.any { it.artist.equals(n, true) } }
                    .groupBy { it.first().uppercaseChar().let { c -> if (c.isLetter()) c.toString() else "#" } }
                    .map { (letter, names) -> mapOf("name" to letter, "artist" to names.map { artist(state, it) }) }))
            "getArtist" -> state.artistName(call.q("id"))?.let { name ->
                ok("artist" to artist(state, name) + ("album" to state.albums.filter { it.artist.equals(name, true) }.map { album(it) }))
            } ?: error(call, 70, "Artist not found")
            "search3" -> {
                // The search3 offsets (artistOffset, albumOffset, songOffset) are ignored here, so
                // every list starts at its first match.
                val q = call.q("query").orEmpty().trim('"', ' ').lowercase()
                val songs = state.albums.flatMap { a -> a.songs.map { a to it } }
                ok("searchResult3" to mapOf(
                    "artist" to state.artistNames().filter { it.lowercase().contains(q) }.take(call.q("artistCount")?.toIntOrNull() ?: 20).map { artist(state, it) },
                    "album" to state.albums.filter { "${it.name} ${it.artist}".lowercase().contains(q) }.take(call.q("albumCount")?.toIntOrNull() ?: 20).map { album(it) },
                    "song" to songs.filter { (a, s) -> "${s.title} ${a.artist} ${a.name}".lowercase().contains(q) }
                        .take(call.q("songCount")?.toIntOrNull() ?: 20).map { (a, s) -> song(a, s) }))
            }
            "getStarred", "getStarred2" -> ok((if (call.segments[1].startsWith("getStarred2")) "starred2" else "starred") to mapOf(
                "album" to state.albums.filter { it.starred != null }.map { album(it) },
                "song" to state.albums.flatMap { a -> a.songs.filter { it.starred != null }.map { song(a, it) } }))
            "star", "unstar" -> {
                val stamp = if (call.segments[1].startsWith("star")) Instant.now().toString() else null
                val ids = call.qs("id") + call.qs("albumId")
                if (ids.isEmpty() && call.qs("artistId").isEmpty()) return error(call, 10, "Required parameter is missing: id")
                // Only album and song ids are starred; an artistId passes the check above but
                // marks nothing, where a Subsonic server stars the artist.
                for (id in ids) {
                    state.album(id)?.let { it.starred = stamp } ?: state.song(id)?.let { it.second.starred = stamp }
                        ?: return error(call, 70, "Item not found: $id")
                }
                ok()
            }
            "getPlayQueue" -> state.playQueues[user.username]?.let { ok("playQueue" to it) } ?: ok()
            "savePlayQueue" -> {
                val entries = call.qs("id").map { id -> state.song(id) ?: return error(call, 70, "Song not found: $id") }
                val queue = com.google.gson.JsonObject().apply {
                    call.q("current")?.let { addProperty("current", it) }
                    addProperty("position", call.q("position")?.toLongOrNull() ?: 0L)
                    addProperty("username", user.username)
                    addProperty("changed", Instant.now().toString())
                    addProperty("changedBy", call.q("c").orEmpty())
                    add("entry", Call.gson.toJsonTree(entries.map { (a, s) -> song(a, s) }))
                }
                if (entries.isEmpty()) state.playQueues.remove(user.username) else state.playQueues[user.username] = queue
                ok()
            }
            "getShares" -> ok("shares" to mapOf("share" to state.shares.mapNotNull { (id, songId) ->
                state.song(songId)?.let { (a, s) ->
                    mapOf("id" to id, "url" to "${call.origin}/share/$id", "username" to user.username, "entry" to listOf(song(a, s)))
                }
            }))
            "startScan", "getScanStatus" -> ok("scanStatus" to mapOf("scanning" to false, "count" to state.albums.sumOf { it.songs.size },
                "folderCount" to state.albums.size, "lastScan" to Instant.now().toString()))
            else -> error(call, 0, "Unknown method ${call.segments[1]}", 404)
        }
    }

    /** The user of a valid u/t/s triple, else a Subsonic error (10 missing, 40 wrong) has been sent. */
    private fun authenticate(call: Call): User? {
        // Only token auth is read; the Subsonic API also accepts a plain or enc:-prefixed password
        // in p, which this stub ignores, so such a request gets error 10.
        val u = call.q("u"); val t = call.q("t"); val s = call.q("s")
        if (u == null || t == null || s == null) { error(call, 10, "Required parameter is missing: u, t, s", 401); return null }
        val user = call.state.user(u)
        if (user == null || md5Hex(user.password + s) != t.lowercase()) { error(call, 40, "Wrong username or password", 401); return null }
        return user
    }

    /** JSON endpoints answer errors with HTTP 200 (the Subsonic way); media endpoints with [mediaCode]. */
    private fun error(call: Call, code: Int, message: String, mediaCode: Int = 200) {
        val media = call.segments.getOrNull(1)?.removeSuffix(".view") in setOf("stream", "download", "getCoverArt")
        call.json(if (media) mediaCode else 200, mapOf("subsonic-response" to mapOf("status" to "failed", "version" to VERSION,
            "error" to mapOf("code" to code, "message" to message))))
    }

    /**
     * Bitrate and format parameters are ignored: every song comes back as generated WAV tones, not
     * the stored file a Subsonic server would stream or transcode.
     */
    private fun stream(call: Call) {
        val state = call.state
        val (tones, seconds, offset) = synchronized(state) {
            val (a, s) = state.song(call.q("id")) ?: return error(call, 70, "Song not found", 404)
            val tl = state.tracklistOf(a)
            Triple(IntArray(a.duration + 1) { t -> tl?.trackAt(t)?.first ?: (s.track - 1) }, s.duration,
                a.songs.takeWhile { it !== s }.sumOf { it.duration })
        }
        call.ranged("audio/wav", Media.wavLength(seconds)) { from, to, out ->
            Media.writeWav(seconds, offset, { tones[it.coerceIn(0, tones.size - 1)] }, from, to, out)
        }
    }

    private fun album(a: AlbumRec) = mapOf("id" to a.id, "name" to a.name, "title" to a.name, "artist" to a.artist,
        "artistId" to artistId(a.artist), "coverArt" to a.coverArt, "songCount" to a.songs.size, "duration" to a.duration,
        "year" to a.year, "genre" to a.genre, "created" to a.created, "starred" to a.starred)

    private fun song(a: AlbumRec, s: SongRec) = mapOf("id" to s.id, "parent" to a.id, "isDir" to false, "title" to s.title,
        "album" to a.name, "albumId" to a.id, "artist" to a.artist, "artistId" to artistId(a.artist), "track" to s.track,
        "year" to a.year, "genre" to a.genre, "coverArt" to a.coverArt, "duration" to s.duration, "suffix" to "wav",
        "contentType" to "audio/wav", "type" to "music", "starred" to s.starred)

    private fun artist(state: LibraryState, name: String) = mapOf("id" to artistId(name), "name" to name,
        "albumCount" to state.albums.count { it.artist.equals(name, true) }, "coverArt" to "ar-" + artistId(name))
}
