/*
 * State of the server stand-in: accounts, the music library (sets = albums with songs), DJ profiles, tracklists with
 * cue times, and everything the app's calls record or change (stars, play queues, tokens, pins, stats, moments,
 * logos, reports, shares, jobs). Loaded from stubs/data/library.json; ids are derived from names (md5) the way a
 * server derives stable ids. Callers lock the state object (synchronized(state)) around reads and changes.
 */
package com.example.beatmonkey.crystal.stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.time.Instant

fun md5Hex(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

fun artistId(name: String): String = md5Hex("artist:" + name.trim().lowercase())

class User(val username: String, val password: String, val email: String, val google: Boolean) {
    val sub: String get() = "usr_" + md5Hex("user:$username").take(12)
}

class Dj(var name: String, val realName: String, val bio: String, val genres: String, val additionalGenres: String, val knownEvents: String)

class SongRec(val id: String, val title: String, val duration: Int, val track: Int, var starred: String? = null)

class AlbumRec(
    val id: String, val name: String, var artist: String, val festival: String, val year: Int?, val created: String,
    val youtubeId: String?, val songs: List<SongRec>, var starred: String? = null, val genre: String = "Liveset",
) {
    val duration: Int get() = songs.sumOf { it.duration }
    val coverArt: String get() = "al-$id"
}

class TrackRec(val at: Int, var artist: String, var title: String, val known: String?, val label: String)

class Tracklist(val url: String, val artist: String, val title: String, val tracks: MutableList<TrackRec>) {
    /** The track playing at [offset] seconds into the set. */
    fun trackAt(offset: Int): Pair<Int, TrackRec>? = tracks.withIndex().lastOrNull { it.value.at <= offset }?.let { it.index to it.value }
}

class Video(val key: String, val name: String, val artist: String, val festival: String, val year: Int?, val duration: Int)

class DownloadJob(val id: String, val owner: String, val url: String, val video: Video?, var polls: Int = 0, var status: String = "pending")

class LibraryState(root: JsonObject) {
    val users = root.arr("users").map { User(it.str("username"), it.str("password"), it.str("email"), it.bool("google")) }
    val djs = root.arr("djs").map {
        Dj(it.str("name"), it.str("real_name"), it.str("bio"), it.str("genres"), it.str("additional_genres"), it.str("known_events"))
    }.toMutableList()
    val albums = mutableListOf<AlbumRec>()
    val tracklists = mutableMapOf<String, Tracklist>()
    /** album id -> (tracklist url, verified) */
    val albumTracklist = mutableMapOf<String, Pair<String, Boolean>>()
    val videos = root.arr("videos").map {
        Video(it.str("youtube_id").ifEmpty { it.str("soundcloud") }, it.str("name"), it.str("artist"), it.str("festival"), it.int("year"), it.int("duration") ?: 600)
    }
    /** share id -> song id */
    val shares = linkedMapOf<String, String>()
    var update: JsonObject? = root.get("update")?.takeIf { it.isJsonObject }?.asJsonObject
    var accessTtlSeconds = 3600L

    /** Offers an update (the check then answers [versionCode]); null withdraws it. */
    fun offerUpdate(versionCode: Int?, versionName: String = "", whatsNew: String = "") {
        update = versionCode?.let { JsonObject().apply { addProperty("versionCode", it); addProperty("versionName", versionName); addProperty("whatsNew", whatsNew) } }
    }

    val playQueues = mutableMapOf<String, JsonObject>()
    val refreshTokens = mutableMapOf<String, String>() // token -> username
    val pins = mutableListOf<JsonObject>()
    val playStarts = linkedMapOf<String, JsonObject>() // event_id -> event
    val plays = mutableListOf<JsonObject>()
    val moments = mutableMapOf<String, LinkedHashMap<String, JsonObject>>() // sub -> key -> item
    val logos = mutableMapOf<String, Pair<String, Part>>() // normalized key -> (festival name, image)
    val reports = mutableListOf<JsonObject>()
    val bugReports = mutableListOf<JsonObject>()
    val recordings = mutableMapOf<String, String>() // recording id -> song id
    val jobs = mutableMapOf<String, DownloadJob>()

    init {
        root.arr("sets").forEach { s ->
            val album = addAlbum(s.str("name"), s.str("artist"), s.str("festival"), s.int("year"), s.str("added"),
                s.str("youtube_id").ifEmpty { null }, s.arr("songs").map { it.str("title") to (it.int("duration") ?: 600) })
            if (s.bool("starred")) album.starred = s.str("added")
            s.get("tracklist")?.takeIf { it.isJsonObject }?.asJsonObject?.let { t ->
                val url = t.str("url")
                tracklists[url] = Tracklist(url, album.artist, album.name, t.arr("tracks").map {
                    TrackRec(it.int("at") ?: 0, it.str("artist"), it.str("title"), it.str("known").ifEmpty { null }, it.str("label"))
                }.toMutableList())
                albumTracklist[album.id] = url to true
            }
        }
        root.arr("shares").forEach { sh ->
            albums.firstOrNull { it.name == sh.str("set") }?.songs?.getOrNull((sh.int("song") ?: 1) - 1)?.let { shares[sh.str("id")] = it.id }
        }
    }

    fun addAlbum(name: String, artist: String, festival: String, year: Int?, created: String, youtubeId: String?,
                 songs: List<Pair<String, Int>>): AlbumRec {
        val id = md5Hex("album:$name")
        albums.firstOrNull { it.id == id }?.let { return it }
        val album = AlbumRec(id, name, artist, festival, year, created.ifEmpty { Instant.now().toString() }, youtubeId,
            songs.mapIndexed { i, (title, d) -> SongRec(md5Hex("song:$name:${i + 1}"), title, d, i + 1) })
        albums += album
        return album
    }

    fun user(name: String?): User? = users.firstOrNull { it.username == name }
    fun userBySub(sub: String?): User? = users.firstOrNull { it.sub == sub }
    fun album(id: String?): AlbumRec? = id?.removePrefix("al-")?.let { i -> albums.firstOrNull { it.id == i } }
    fun albumByName(name: String?): AlbumRec? = albums.firstOrNull { it.name.equals(name?.trim(), true) }
    fun song(id: String?): Pair<AlbumRec, SongRec>? =
        albums.firstNotNullOfOrNull { a -> a.songs.firstOrNull { it.id == id }?.let { a to it } }
    /** A set named by album id, "al-" id or one of its song ids. */
    fun set(id: String?): AlbumRec? = album(id) ?: song(id)?.first
    /** Whether [id] names something with a picture: a set ("al-" or plain id), a song or an artist ("ar-" id). */
    fun hasCover(id: String): Boolean = set(id) != null || artistName(id.removePrefix("ar-")) != null
    fun tracklistOf(album: AlbumRec): Tracklist? = albumTracklist[album.id]?.let { tracklists[it.first] }

    /** Artist names of the library: DJ profiles plus album artists. */
    fun artistNames(): List<String> = (djs.map { it.name } + albums.map { it.artist }).distinctBy { it.lowercase() }.sortedBy { it.lowercase() }
    fun artistName(id: String?): String? = artistNames().firstOrNull { artistId(it) == id }
    fun dj(name: String): Dj? = djs.firstOrNull { it.name.equals(name, true) }

    companion object {
        fun load(file: File) = LibraryState(JsonParser.parseString(file.readText()).asJsonObject)
    }
}

fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
fun JsonObject.int(key: String): Int? = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toInt()
fun JsonObject.bool(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
fun JsonObject.arr(key: String): List<JsonObject> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()
