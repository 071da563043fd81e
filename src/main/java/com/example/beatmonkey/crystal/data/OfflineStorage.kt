/*
 * Stores offline albums, favorite songs, liveset favorites, downloaded livesets and cached
 * tracklists in one private SharedPreferences file, with each collection kept as a JSON string
 * under its own key. Every method reads the whole list, parses it with Gson, changes it in memory
 * and writes the whole list back with apply(), so no list is held in memory between calls.
 * Downloads write an MP3 and a cover under filesDir/downloads and then record their metadata.
 * Reading the downloads checks that metadata against the files on disk, drops entries whose audio
 * is gone and adds MP3 files that have no metadata. Tracklist lookups go through a small set of
 * derived keys, so one response can be found by id, by alias id or by a DJ-and-title pair.
 */
package com.example.beatmonkey.crystal.data

import android.content.Context
import android.net.Network
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

// =========================================================================
// ROBUSTE OFFLINE OPSLAG VOOR ALBUMS EN FAVORIETEN
// =========================================================================
object OfflineStorage {
    /**
     * Every key in this object lives in this one file, including the KEY_ constants declared near
     * the end.
     */
    private const val PREFS_NAME = "crystal_offline_storage"
    private const val KEY_OFFLINE_ALBUMS = "offline_albums"
    private const val KEY_FAVORITE_SONGS = "favorite_songs"

    /**
     * MODE_PRIVATE makes the file accessible only to this app's own user id.
     */
    internal fun getPrefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Pairs an album with its songs so that both are stored as one JSON element under
     * KEY_OFFLINE_ALBUMS; getOfflineAlbums and getOfflineSongs split them apart again on read.
     */
    data class AlbumWithSongs(val album: Album, val songs: List<Song>)

    // --- ALBUMS OFFLINE OPSLAAN ---
    fun saveAlbumOffline(context: Context, album: Album, songs: List<Song>) {
        val prefs = getPrefs(context)
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds AlbumWithSongs objects instead of plain maps.
        val type = object : com.google.gson.reflect.TypeToken<MutableList<AlbumWithSongs>>() {}.type

        // A missing key yields "[]", an empty list; the elvis operator on the next line covers
        // stored content that Gson parses to null.
        val currentJson = prefs.getString(KEY_OFFLINE_ALBUMS, "[]")
        val list = gson.fromJson<MutableList<AlbumWithSongs>>(currentJson, type) ?: mutableListOf()

        // Removing by id before adding keeps at most one entry per album, and a re-saved album
        // moves to the end of the list.
        list.removeAll { it.album.id == album.id } // Verwijder als hij al bestond (ververs)
        list.add(AlbumWithSongs(album, songs))

        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a read that follows in the same process sees the new list.
        prefs.edit().putString(KEY_OFFLINE_ALBUMS, gson.toJson(list)).apply()
    }

    // --- ALBUMS OFFLINE VERWIJDEREN ---
    fun removeAlbumOffline(context: Context, albumId: String) {
        val prefs = getPrefs(context)
        val gson = Gson()
        val type = object : com.google.gson.reflect.TypeToken<MutableList<AlbumWithSongs>>() {}.type

        val currentJson = prefs.getString(KEY_OFFLINE_ALBUMS, "[]")
        val list = gson.fromJson<MutableList<AlbumWithSongs>>(currentJson, type) ?: mutableListOf()

        // An unknown id leaves the list unchanged, but the list is still written back.
        list.removeAll { it.album.id == albumId }
        prefs.edit().putString(KEY_OFFLINE_ALBUMS, gson.toJson(list)).apply()
    }

    // --- OPGESLAG ALBUMS OPHALEN ---
    fun getOfflineAlbums(context: Context): List<Album> {
        val prefs = getPrefs(context)
        val gson = Gson()
        val type = object : com.google.gson.reflect.TypeToken<List<AlbumWithSongs>>() {}.type
        val json = prefs.getString(KEY_OFFLINE_ALBUMS, "[]")
        val data = gson.fromJson<List<AlbumWithSongs>>(json, type) ?: emptyList()
        // Only the album metadata is returned; the songs stay reachable through getOfflineSongs.
        return data.map { it.album }
    }

    // --- OPGESLAG LIEDJES VAN EEN SPECIFIEK ALBUM OPHALEN ---
    fun getOfflineSongs(context: Context, albumId: String): List<Song> {
        val prefs = getPrefs(context)
        val gson = Gson()
        val type = object : com.google.gson.reflect.TypeToken<List<AlbumWithSongs>>() {}.type
        val json = prefs.getString(KEY_OFFLINE_ALBUMS, "[]")
        val data = gson.fromJson<List<AlbumWithSongs>>(json, type) ?: emptyList()
        // An unknown albumId and an album saved with no songs both give an empty list.
        return data.find { it.album.id == albumId }?.songs ?: emptyList()
    }

    // --- FAVORITEN OPSLAAN ---
    fun toggleFavoriteSong(context: Context, song: Song) {
        val prefs = getPrefs(context)
        val gson = Gson()
        val type = object : com.google.gson.reflect.TypeToken<MutableList<Song>>() {}.type

        val currentJson = prefs.getString(KEY_FAVORITE_SONGS, "[]")
        val list = gson.fromJson<MutableList<Song>>(currentJson, type) ?: mutableListOf()

        // Matching is by id only, so a favorite is removed even if its other fields changed; when
        // it is added, the full Song object passed in is stored as it is.
        if (list.any { it.id == song.id }) {
            list.removeAll { it.id == song.id } // Verwijder uit favorieten
        } else {
            list.add(song) // Voeg toe aan favorieten
        }
        prefs.edit().putString(KEY_FAVORITE_SONGS, gson.toJson(list)).apply()
    }

    // --- KIJKEN OF EEN LIEDJE EEN FAVORIET IS ---
    fun isFavoriteSong(context: Context, songId: String): Boolean {
        val prefs = getPrefs(context)
        val gson = Gson()
        val type = object : com.google.gson.reflect.TypeToken<List<Song>>() {}.type
        val json = prefs.getString(KEY_FAVORITE_SONGS, "[]")
        val list = gson.fromJson<List<Song>>(json, type) ?: emptyList()
        // Parses the whole favorites list on every call; matching is by id only.
        return list.any { it.id == songId }
    }

    // --- ALLE FAVORIETEN OPHALEN ---
    fun getFavoriteSongs(context: Context): List<Song> {
        val prefs = getPrefs(context)
        val gson = Gson()
        val type = object : com.google.gson.reflect.TypeToken<List<Song>>() {}.type
        val json = prefs.getString(KEY_FAVORITE_SONGS, "[]")
        return gson.fromJson<List<Song>>(json, type) ?: emptyList()
    }

    // --- ROBUSTE TRACKLIST CACHE ---
    // Elke tracklist wordt onder meerdere veilige sleutels opgeslagen.
    private val GENERIC_TRACKLIST_DJ_NAMES = setOf(
        "unknown",
        "unknown dj",
        "onbekende artiest",
        "beatmonkey",
        "dj"
    )

    /**
     * Both generic-name sets are compared against the trimmed, lowercased input, so "Unknown DJ "
     * also counts as generic.
     */
    private val GENERIC_TRACKLIST_TITLES = setOf(
        "unknown",
        "liveset",
        "unknown set"
    )

    /**
     * Ids always take precedence, and the DJ-and-title key is built only when both ids are null or
     * blank. Example: primaryId " abc " and aliasId "abc" give ["abc"]; no ids with dj "Artist"
     * and title "Fest" give ["Artist::Fest"]; dj "DJ" gives an empty list.
     */
    fun buildSafeTracklistCacheKeys(
        primaryId: String?,
        aliasId: String? = null,
        djName: String? = null,
        titleOrFestival: String? = null
    ): List<String> {
        // mutableSetOf keeps insertion order, so primaryId stays first and an alias equal to it
        // collapses into one key.
        val keys = mutableSetOf<String>()

        primaryId?.trim()?.takeIf { it.isNotEmpty() }?.let { keys.add(it) }
        aliasId?.trim()?.takeIf { it.isNotEmpty() }?.let { keys.add(it) }

        // Zonder id's: samengestelde sleutel van DJ en titel, behalve bij generieke namen.
        if (keys.isEmpty()) {
            val normalizedDj = djName?.trim().orEmpty()
            val normalizedGroup = titleOrFestival?.trim().orEmpty()
            if (
                normalizedDj.isNotEmpty() &&
                normalizedGroup.isNotEmpty() &&
                normalizedDj.lowercase() !in GENERIC_TRACKLIST_DJ_NAMES &&
                normalizedGroup.lowercase() !in GENERIC_TRACKLIST_TITLES
            ) {
                // Case is preserved in the key even though the generic check is case-insensitive,
                // so "Artist::Fest" and "artist::Fest" are different keys.
                keys.add("${normalizedDj}::${normalizedGroup}")
            }
        }

        // An empty list means the set can be neither cached nor looked up.
        return keys.toList()
    }

    fun getCachedTracklistForSet(
        context: Context,
        primarySetId: String?,
        alternateSetId: String? = null,
        artistName: String? = null,
        setTitle: String? = null
    ): TracklistResponse? {
        // Keys are tried in order. A cached response with no tracks is skipped so that a later key
        // can still supply one. No keys gives null.
        return buildSafeTracklistCacheKeys(primarySetId, alternateSetId, artistName, setTitle)
            .firstNotNullOfOrNull { key ->
                getCachedTracklist(context, key)?.takeIf { it.tracks.isNotEmpty() }
            }
    }

    fun saveTracklistCacheForSet(
        context: Context,
        response: TracklistResponse,
        primarySetId: String?,
        alternateSetId: String? = null,
        artistName: String? = null,
        setTitle: String? = null
    ) {
        // The same response is serialized once per key, and each copy counts toward the 50-entry
        // cap in saveTracklistCache.
        buildSafeTracklistCacheKeys(primarySetId, alternateSetId, artistName, setTitle).forEach { key ->
            saveTracklistCache(context, key, response)
        }
    }


    // =====================================================================
    // LIVESET DOWNLOADS — MP3 + cover lokaal opslaan
    // =====================================================================

    /** Lokaal opgeslagen liveset — volledig JSON-serialiseerbaar voor SharedPreferences */
    data class DownloadedTrack(
        val id: String,
        val title: String,
        val djName: String,
        val festivalName: String,
        val year: String,
        val durationSeconds: Long,
        val coverUrl: String,
        val audioUrl: String,
        val localAudioPath: String,
        val localCoverPath: String?,
        val downloadedAt: Long = System.currentTimeMillis()
    ) {
        /**
         * Prefers local files when they still exist on disk and falls back to the remote URLs
         * otherwise.
         */
        fun toLivesetItem(): LivesetItem {
            val localFile = localAudioPath.takeIf { it.isNotEmpty() }?.let { File(it) }
            val localCover = localCoverPath?.takeIf { it.isNotEmpty() }?.let { File(it) }

            val playbackUrl = if (localFile != null && localFile.exists()) {
                "file://${localFile.absolutePath}"
            } else {
                audioUrl
            }

            // A null or empty localCoverPath, or a missing cover file, falls back to the stored
            // remote coverUrl.
            val imageUrl = if (localCover != null && localCover.exists()) {
                "file://${localCover.absolutePath}"
            } else {
                coverUrl
            }

            return LivesetItem(
                id = id,
                title = title,
                djName = djName,
                festivalName = festivalName,
                year = year,
                durationSeconds = durationSeconds,
                coverUrl = imageUrl,
                audioUrl = playbackUrl
            )
        }
    }

    /** Geef alle lokaal gedownloade livesets terug — met zelfreparatie voor oude/beschadigde metadata */
    fun getDownloadedTracks(context: Context): List<DownloadedTrack> {
        val prefs = getPrefs(context)
        val str = prefs.getString(KEY_DOWNLOADED_TRACKS, "[]")
        val type = object : TypeToken<MutableList<DownloadedTrack>>() {}.type

        // This first pass drops records whose audio file is missing or empty. The method itself
        // never writes preferences, so dropped records stay in storage until a writer rewrites the
        // list.
        var tracks = (Gson().fromJson<MutableList<DownloadedTrack>>(str, type) ?: mutableListOf())
            .filter { track ->
                val localFile = File(track.localAudioPath)
                // A zero-length file counts as missing, so an empty file left by a failed download
                // is never listed from its metadata.
                localFile.exists() && localFile.length() > 0L
            }
            .map { track ->
                if (track.downloadedAt > 0L) {
                    track
                } else {
                    // Uses the audio file's last-modified time and falls back to the current time
                    // when that is unavailable (0).
                    val inferredDate = File(track.localAudioPath).lastModified().takeIf { it > 0L }
                        ?: System.currentTimeMillis()
                    track.copy(downloadedAt = inferredDate)
                }
            }
            .toMutableList()

        // =====================================================================
        // OFFLINE FALLBACK:
        // Lokale MP3-bestanden zonder metadata worden alsnog als download
        // opgenomen, zolang de MP3 echt nog op schijf staat.
        // =====================================================================
        val files = buildList {
            // The downloads folder is scanned when it exists, and filesDir itself is always
            // scanned.
            val downloadsDir = File(context.filesDir, "downloads")
            if (downloadsDir.exists()) add(downloadsDir)
            add(context.filesDir)
        }

        // An MP3 that matches a known path or a known id is skipped, so a file that already has
        // metadata is never listed twice.
        val knownPaths = tracks.map { File(it.localAudioPath).absolutePath }.toSet()
        val knownIds = tracks.map { it.id }.toSet()

        files.forEach { dir ->
            dir.listFiles { file ->
                file.isFile && file.extension.equals("mp3", ignoreCase = true)
            }?.forEach { mp3 ->
                if (mp3.absolutePath in knownPaths || mp3.nameWithoutExtension in knownIds) return@forEach

                // Example: "Artist - Set Name" gives dj "Artist" and title "Set Name"; "a - b - c"
                // gives dj "a" and title "b - c"; a name without " - " becomes the title, with dj
                // "Onbekend".
                val parts = mp3.nameWithoutExtension.split(" - ", limit = 2)
                // Looks for "<name>_cover.jpg" first, the name downloadTrack writes, and then for
                // "<name>.jpg".
                val cover = File(dir, "${mp3.nameWithoutExtension}_cover.jpg").takeIf { it.exists() }
                    ?: File(dir, "${mp3.nameWithoutExtension}.jpg").takeIf { it.exists() }

                // Entries built from the scan exist only in the returned list; they are persisted
                // only when a caller such as removeDownloadedTrack writes the list back.
                tracks.add(
                    DownloadedTrack(
                        id = mp3.nameWithoutExtension,
                        title = if (parts.size > 1) parts[1].trim() else mp3.nameWithoutExtension,
                        djName = if (parts.size > 1) parts[0].trim() else "Onbekend",
                        festivalName = "",
                        year = "",
                        durationSeconds = 0L,
                        coverUrl = cover?.let { "file://${it.absolutePath}" } ?: "",
                        audioUrl = "file://${mp3.absolutePath}",
                        localAudioPath = mp3.absolutePath,
                        localCoverPath = cover?.absolutePath,
                        downloadedAt = mp3.lastModified().takeIf { it > 0L } ?: System.currentTimeMillis()
                    )
                )
            }
        }

        // Garandeer dat alle tracks een downloadtijdstip hebben vóór het sorteren.
        return tracks
            .map { track ->
                if (track.downloadedAt > 0L) {
                    track
                } else {
                    val inferredDate = File(track.localAudioPath).lastModified().takeIf { it > 0L }
                        ?: System.currentTimeMillis()
                    // copy keeps every other field. The sort that follows puts the most recent
                    // download first, and equal timestamps keep their list order because the sort
                    // is stable.
                    track.copy(downloadedAt = inferredDate)
                }
            }
            .sortedByDescending { it.downloadedAt }
    }

    /** Controleer of een liveset lokaal gedownload is */
    fun isDownloaded(context: Context, songId: String): Boolean {
        // Delegates to getDownloadedFile, which already returns only existing, non-empty files.
        val file = getDownloadedFile(context, songId)
        return file != null && file.exists() && file.length() > 0L
    }

    /** Geef het lokale MP3-bestand terug, of null als het niet bestaat */
    fun getDownloadedFile(context: Context, songId: String): File? {
        // Each call reparses the stored list and rescans both directories through
        // getDownloadedTracks.
        val track = getDownloadedTracks(context).find { it.id == songId }
        val recordedFile = track
            ?.localAudioPath
            ?.takeIf { it.isNotEmpty() }
            ?.let { File(it) }

        if (recordedFile != null && recordedFile.exists() && recordedFile.length() > 0L) return recordedFile

        // The fallback looks for the default file name built from songId as given.
        val expectedFile = File(File(context.filesDir, "downloads"), "$songId.mp3")
        return if (expectedFile.exists() && expectedFile.length() > 0L) expectedFile else null
    }

    /** Geef het lokale coverbestand terug als het bestaat */
    fun getDownloadedCoverFile(context: Context, songId: String): File? {
        val track = getDownloadedTracks(context).find { it.id == songId }
        val recordedCover = track
            ?.localCoverPath
            ?.takeIf { it.isNotEmpty() }
            ?.let { File(it) }

        if (recordedCover != null && recordedCover.exists() && recordedCover.length() > 0L) return recordedCover

        // The same fallback for the cover, under the "<id>_cover.jpg" name.
        val expectedCover = File(File(context.filesDir, "downloads"), "${songId}_cover.jpg")
        return if (expectedCover.exists() && expectedCover.length() > 0L) expectedCover else null
    }

    /** Verwijder MP3/cover en metadata van een lokale download. */
    fun removeDownloadedTrack(context: Context, songId: String) {
        val prefs = getPrefs(context)
        val gson = Gson()
        // Because the list comes from getDownloadedTracks, writing it back also persists the
        // filtering of missing files and any MP3 entries found by the directory scan.
        val current = getDownloadedTracks(context).toMutableList()
        val removed = current.find { it.id == songId }

        if (removed != null) {
            try {
                // The boolean results of delete() are ignored, so a file that could not be deleted
                // goes unreported.
                if (removed.localAudioPath.isNotEmpty()) File(removed.localAudioPath).takeIf { it.exists() }?.delete()
                removed.localCoverPath?.takeIf { it.isNotEmpty() }?.let { File(it).takeIf { cover -> cover.exists() }?.delete() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            current.removeAll { it.id == songId }
            // The metadata list is rewritten only when a matching record was found.
            prefs.edit().putString(KEY_DOWNLOADED_TRACKS, gson.toJson(current)).apply()
        }

        // Extra opschoning van de standaardbestanden in de downloadmap.
        try {
            // This cleanup runs even when no record existed and deletes any files under the
            // default names in the downloads folder.
            val downloadsDir = File(context.filesDir, "downloads")
            File(downloadsDir, "$songId.mp3").takeIf { it.exists() }?.delete()
            File(downloadsDir, "${songId}_cover.jpg").takeIf { it.exists() }?.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Bouwt een downloadclient die aan het opgegeven netwerk gebonden is:
     * sockets en DNS-lookups lopen via dat netwerk.
     */
    internal fun buildDownloadClient(baseClient: OkHttpClient, boundNetwork: Network?): OkHttpClient {
        // With no network, the base client is returned unchanged, sharing its pool and DNS.
        if (boundNetwork == null) return baseClient
        return baseClient.newBuilder()
            .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
            .socketFactory(boundNetwork.socketFactory)
            .dns(object : Dns {
                // Host names are resolved through the bound network, so DNS follows the same route
                // as the sockets.
                override fun lookup(hostname: String): List<InetAddress> =
                    boundNetwork.getAllByName(hostname).toList()
            })
            .build()
    }

    /** Plain client for the older download path below (no Subsonic signing on third-party hosts). */
    private val download: OkHttpClient by lazy { OkHttpClient() }

    /**
     * Download een liveset MP3 + cover lokaal naar de app-opslag: through downloadTrackBody (.tmp
     * files renamed when complete, cancelled with the coroutine, Navidrome stream URL as fallback).
     */
    suspend fun downloadTrack(
        context: Context,
        set: LivesetItem,
        boundNetwork: Network? = null,
        shouldContinue: () -> Boolean = { true }
    ): Boolean = withContext(Dispatchers.IO) { downloadTrackBody(context, set, shouldContinue, boundNetwork) }

    /** The older download path: retries with fixed pauses, writes the final files directly. */
    suspend fun downloadTrackDirect(
        context: Context,
        set: LivesetItem,
        boundNetwork: Network? = null,
        shouldContinue: () -> Boolean = { true }
    ): Boolean = withContext(Dispatchers.IO) {
        // Rereads the stored list, keeps only records whose audio file exists and is non-empty,
        // replaces any record with the same id and always returns true.
        fun saveDownloadedTrack(
            context: Context,
            item: LivesetItem,
            localAudioPath: String,
            localCoverPath: String?
        ): Boolean {
            val prefs = getPrefs(context)
            val gson = Gson()
            val type = object : com.google.gson.reflect.TypeToken<MutableList<DownloadedTrack>>() {}.type
            // Unlike getDownloadedTracks, this filtering is written back to storage.
            val current = (gson.fromJson<MutableList<DownloadedTrack>>(prefs.getString(KEY_DOWNLOADED_TRACKS, "[]"), type)
                ?: mutableListOf())
                .filter { File(it.localAudioPath).exists() && File(it.localAudioPath).length() > 0L }
                .toMutableList()

            current.removeAll { it.id == item.id }
            // Index 0 keeps the newest record first in stored order; downloadedAt takes the
            // current time because the constructor runs normally here.
            current.add(
                0, DownloadedTrack(
                    id = item.id,
                    title = item.title ?: "Onbekend",
                    djName = item.djName ?: "Onbekend",
                    festivalName = item.festivalName ?: "",
                    year = item.year ?: "",
                    durationSeconds = item.durationSeconds,
                    coverUrl = item.coverUrl,
                    audioUrl = item.audioUrl,
                    localAudioPath = localAudioPath,
                    localCoverPath = localCoverPath
                )
            )
            prefs.edit().putString(KEY_DOWNLOADED_TRACKS, gson.toJson(current)).apply()
            return true
        }

        // mkdirs() does nothing when the folder already exists.
        val downloadDir = File(context.filesDir, "downloads").also { it.mkdirs() }
        // The normalized id is used only for file names, while the metadata keeps set.id.
        val safeId = FileUtils.normalizeFileName(set.id)
        val audioFile = File(downloadDir, "$safeId.mp3")
        val coverFile = File(downloadDir, "${safeId}_cover.jpg")
        // Computed once, before any network work, and used by finishExistingWithoutCover.
        val existing = getDownloadedTracks(context).any { it.id == set.id }

        // Outcomes: with no record and a non-empty audio file, it records the file and returns
        // true; with an existing record, it returns true and writes nothing; with no record and
        // no usable audio file, it returns false without writing.
        fun finishExistingWithoutCover(): Boolean {
            // Als de MP3 al bestond, mag de download niet rood worden alleen omdat
            // het losse cover-request faalt. Laat de audio gewoon beschikbaar.
            return if (audioFile.exists() && audioFile.length() > 0L && !existing) saveDownloadedTrack(
                context, set, audioFile.absolutePath, coverFile.takeIf { it.exists() && it.length() > 0L }?.absolutePath
            ) else existing
        }

        try {
            val imageUrl = set.coverUrl.takeIf { it.isNotEmpty() && it.startsWith("http") }
            // An existing non-empty cover is never downloaded again.
            if (imageUrl != null && (!coverFile.exists() || coverFile.length() <= 0L)) {
                // Two attempts; every failed attempt, including the last, waits 1200 ms.
                var retries = 2
                var success = false
                while (!success && retries > 0) {
                    try {
                        val request = Request.Builder().url(imageUrl)
                            .addHeader("User-Agent", "Mozilla/5.0")
                            .addHeader("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                            .build()
                        // The cover request uses download directly rather than the client from
                        // buildDownloadClient, so boundNetwork does not apply to it.
                        download.newCall(request).execute().use { response ->
                            if (response.isSuccessful) {
                                response.body?.byteStream()?.use { input -> FileOutputStream(coverFile).use { out -> input.copyTo(out) } }
                                // Success requires a non-empty file; a non-2xx status counts as a
                                // failed attempt.
                                success = coverFile.exists() && coverFile.length() > 0L
                            }
                            if (!success) {
                                retries--
                                kotlinx.coroutines.delay(1200)
                            }
                        }
                    } catch (e: Exception) {
                        retries--
                        kotlinx.coroutines.delay(1200)
                    }
                }
            }

            // Without an audio URL, the cover work is kept and the result comes from
            // finishExistingWithoutCover.
            val audioUrl = set.audioUrl.takeIf { it.isNotEmpty() } ?: return@withContext finishExistingWithoutCover()
            // A non-empty audio file already on disk skips the network and goes straight to
            // recording the metadata.
            if (!audioFile.exists() || audioFile.length() <= 0L) {
                // Three attempts, with an 1800 ms pause only between them.
                var retries = 3
                var success = false

                while (!success && retries > 0) {
                    try {
                        val request = Request.Builder()
                            .url(audioUrl)
                            .addHeader("Referer", "https://www.chosic.com/")
                            .addHeader("User-Agent", "Mozilla/5.0")
                            .build()

                        // The client is rebuilt for each attempt; when a network is bound, each
                        // copy has its own empty pool.
                        val client = buildDownloadClient(download, boundNetwork)
                        client.newCall(request).execute().use { response ->
                            if (response.isSuccessful) {
                                response.body?.byteStream()?.use { input ->
                                    FileOutputStream(audioFile).use { output ->
                                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                        var bytesRead: Int
                                        // Copies in DEFAULT_BUFFER_SIZE chunks (8 KiB) so that
                                        // shouldContinue is checked between chunks.
                                        while (input.read(buffer).also { bytesRead = it } != -1) {
                                            // Cancellation deletes the partial file and returns
                                            // false from the whole withContext block, with no
                                            // further attempt and no metadata.
                                            if (!shouldContinue()) {
                                                output.close()
                                                if (audioFile.exists()) audioFile.delete()
                                                return@withContext false
                                            }
                                            output.write(buffer, 0, bytesRead)
                                        }
                                    }
                                }
                                // A successful status with an empty or missing body leaves the
                                // file empty, which counts as a failure.
                                success = audioFile.exists() && audioFile.length() > 0L
                            }
                        }
                    } catch (_: Exception) {
                        // After an exception, any incomplete file is deleted, so a partial
                        // download is never taken for a finished one.
                        if (!success && audioFile.exists()) audioFile.delete()
                    }

                    if (!success) {
                        retries--
                        if (retries > 0) kotlinx.coroutines.delay(1800)
                    }
                }

                if (!success) {
                    // After all attempts fail, the result is true when a record already exists or
                    // any non-empty audio file is on disk, and no metadata is written.
                    val currentlyExists = getDownloadedTracks(context).any { it.id == set.id }
                    return@withContext currentlyExists || (audioFile.exists() && audioFile.length() > 0L)
                }
            }

            // The result of saveDownloadedTrack, always true, becomes the function's result; the
            // cover path is recorded only when a non-empty cover exists, so a failed cover
            // download still records the audio.
            saveDownloadedTrack(
                context = context,
                item = set,
                localAudioPath = audioFile.absolutePath,
                localCoverPath = coverFile.takeIf { it.exists() && it.length() > 0L }?.absolutePath
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception not handled inside the retry loops ends with the same outcome rules as
            // a missing audio URL.
            finishExistingWithoutCover()
        }
    }

    private const val KEY_FAVORITE_IDS = "favorite_ids"
    private const val KEY_FAVORITE_TRACKS = "favorite_liveset_tracks"
    /**
     * Used by the download methods above; const vals are inlined at compile time, so declaring
     * them after first use is allowed.
     */
    private const val KEY_DOWNLOADED_TRACKS = "downloaded_tracks"
    private const val KEY_TRACKLIST_CACHE = "tracklist_cache"

    // --- LIVESET FAVORIETEN ---

    fun getFavoriteIds(context: Context): Set<String> {
        val prefs = getPrefs(context)
        val str = prefs.getString(KEY_FAVORITE_IDS, "[]")
        val type = object : TypeToken<MutableSet<String>>() {}.type
        // The JSON array is read into a set, so duplicate ids collapse into one.
        val res: MutableSet<String>? = Gson().fromJson(str, type)
        return res ?: emptySet()
    }

    fun isFavorite(context: Context, songId: String): Boolean {
        return getFavoriteIds(context).contains(songId)
    }

    /**
     * Adding an id that is already present still rewrites the stored set.
     */
    fun addFavoriteId(context: Context, songId: String) {
        val prefs = getPrefs(context)
        val set = getFavoriteIds(context).toMutableSet()
        set.add(songId)
        val json = Gson().toJson(set)
        prefs.edit().putString(KEY_FAVORITE_IDS, json).apply()
    }

    /**
     * Removing an id that is absent still rewrites the stored set.
     */
    fun removeFavoriteId(context: Context, songId: String) {
        val prefs = getPrefs(context)
        val set = getFavoriteIds(context).toMutableSet()
        set.remove(songId)
        val json = Gson().toJson(set)
        prefs.edit().putString(KEY_FAVORITE_IDS, json).apply()
    }

    /**
     * Replaces the whole stored set; nothing is merged with it.
     */
    fun saveFavoriteIds(context: Context, ids: Set<String>) {
        val prefs = getPrefs(context)
        prefs.edit().putString(KEY_FAVORITE_IDS, Gson().toJson(ids)).apply()
    }

    // Volledige LivesetItem-data van favoriete livesets.
    fun getFavoriteTracks(context: Context): List<LivesetItem> {
        // Full liveset objects are stored under a key separate from the favorite ids, and no
        // method here keeps the two in step.
        val prefs = getPrefs(context)
        val str = prefs.getString(KEY_FAVORITE_TRACKS, "[]")
        val type = object : TypeToken<List<LivesetItem>>() {}.type
        return Gson().fromJson(str, type) ?: emptyList()
    }

    fun addFavoriteTrack(context: Context, set: LivesetItem) {
        val prefs = getPrefs(context)
        val gson = Gson()
        val current = getFavoriteTracks(context).toMutableList()
        current.removeAll { it.id == set.id }
        // The newest favorite goes first and replaces any earlier copy with the same id.
        current.add(0, set)
        prefs.edit().putString(KEY_FAVORITE_TRACKS, gson.toJson(current)).apply()
    }

    fun removeFavoriteTrack(context: Context, songId: String) {
        val prefs = getPrefs(context)
        val gson = Gson()
        val current = getFavoriteTracks(context).toMutableList()
        current.removeAll { it.id == songId }
        prefs.edit().putString(KEY_FAVORITE_TRACKS, gson.toJson(current)).apply()
    }

    /**
     * Replaces the whole stored list exactly as given, including its order.
     */
    fun saveFavoriteTracks(context: Context, tracks: List<LivesetItem>) {
        val prefs = getPrefs(context)
        prefs.edit().putString(KEY_FAVORITE_TRACKS, Gson().toJson(tracks)).apply()
    }

    // =====================================================================
    // TRACKLIST CACHE — sla opgehaalde tracklists lokaal op
    // =====================================================================

    data class CachedTracklist(
        val albumId: String,
        val tracklistJson: String,
        val cachedAt: Long = System.currentTimeMillis()
    )

    /** Sla een tracklist op voor een specifiek album (max 50 bewaard) */
    fun saveTracklistCache(context: Context, albumId: String, tracklistResponse: TracklistResponse) {
        /**
         * A blank id is ignored; keys from buildSafeTracklistCacheKeys are never blank because
         * they are trimmed and checked for emptiness.
         */
        if (albumId.isBlank()) return

        val prefs = getPrefs(context)
        val gson = Gson()
        val type = object : com.google.gson.reflect.TypeToken<MutableList<CachedTracklist>>() {}.type
        val current = gson.fromJson<MutableList<CachedTracklist>>(
            prefs.getString(KEY_TRACKLIST_CACHE, "[]"), type
        ) ?: mutableListOf()

        current.removeAll { it.albumId == albumId }
        /**
         * The response is stored as a nested JSON string, so it is serialized once here and
         * escaped again when the outer list is written.
         */
        current.add(CachedTracklist(albumId, gson.toJson(tracklistResponse)))
        /**
         * New entries are appended at the end, so trimming drops the oldest saves first. Example:
         * 50 stored plus 1 new gives 51, and the first entry is removed.
         */
        val trimmed = current.takeLast(50).toMutableList()
        prefs.edit().putString(KEY_TRACKLIST_CACHE, gson.toJson(trimmed)).apply()
    }

    /** Haal een gecachede tracklist op voor een album */
    fun getCachedTracklist(context: Context, albumId: String): TracklistResponse? {
        if (albumId.isBlank()) return null

        val prefs = getPrefs(context)
        val gson = Gson()
        val type = object : com.google.gson.reflect.TypeToken<List<CachedTracklist>>() {}.type
        val current = gson.fromJson<List<CachedTracklist>>(
            prefs.getString(KEY_TRACKLIST_CACHE, "[]"), type
        ) ?: emptyList()

        // At most one entry per id exists, because saving removes the earlier entry first.
        val cached = current.find { it.albumId == albumId } ?: return null
        // A corrupt inner tracklist string yields null instead of an exception.
        return try {
            gson.fromJson(cached.tracklistJson, TracklistResponse::class.java)
        } catch (_: Exception) {
            null
        }
    }

    /** Alle lokaal gecachte tracklists verwijderen */
    fun clearTracklistCache(context: Context) {
        // Removes the key entirely; later reads fall back to "[]" and find nothing.
        getPrefs(context).edit().remove(KEY_TRACKLIST_CACHE).apply()
    }
}
