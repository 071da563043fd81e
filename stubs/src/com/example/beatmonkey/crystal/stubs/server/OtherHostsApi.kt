/*
 * Stand-in for the app's other fixed hosts: go.share.example (`/api/share/recordings`: opaque recording ids for songs),
 * ota.example (`/api/update/check`, newer than 110 only while an update is offered, and its APK), and
 * downloads.example (`/api/youtube/jobs`: per-account download jobs that move on with each poll, pending ->
 * downloading -> completed, and then add the video's set to the library; failed for a video it does not know).
 */
package com.example.beatmonkey.crystal.stubs.server

import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object OtherHostsApi {
    /** The version the app reports (UpdateChecker: 110, "1.0.117"). */
    private const val CURRENT_CODE = 110

    fun handle(call: Call): Boolean {
        val s = call.segments
        if (s.size < 3 || s[0] != "api") return false
        val state = call.state
        synchronized(state) {
            when {
                s[1] == "share" && s[2] == "recordings" && s.size == 3 && call.method == "POST" -> {
                    call.bearerUser()
                    val body = call.jsonBody()
                    if (body.str("kind").ifEmpty { "song" } != "song") throw HttpError(422, "Only songs can be shared")
                    val songId = body.str("id")
                    state.song(songId) ?: throw HttpError(404, "Song not found")
                    val id = "bm_" + md5Hex(Jwt.random(16)).take(32)
                    state.recordings[id] = songId
                    call.json(201, mapOf("recording_id" to id))
                }
                s[1] == "share" && s[2] == "recordings" && s.size == 4 && call.method == "GET" -> {
                    call.bearerUser()
                    val songId = state.recordings[s[3]] ?: throw HttpError(404, "Recording not found")
                    call.json(200, mapOf("song_id" to songId))
                }
                s[1] == "update" && s[2] == "check" -> {
                    val offer = state.update
                    val code = offer?.int("versionCode") ?: CURRENT_CODE
                    call.json(200, mapOf("versionCode" to code, "versionName" to (offer?.str("versionName") ?: "1.0.117"),
                        "apkUrl" to "${call.origin}/api/update/apk/$code", "whatsNew" to offer?.str("whatsNew")))
                }
                s[1] == "update" && s[2] == "apk" && s.size == 4 -> {
                    val code = s[3].toIntOrNull()
                    if (code == null || code != (state.update?.int("versionCode") ?: CURRENT_CODE)) throw HttpError(404, "No such APK")
                    call.bytes(200, "application/vnd.android.package-archive", apk(code))
                }
                s[1] == "youtube" && s[2] == "jobs" && s.size == 3 && call.method == "POST" -> {
                    val user = call.bearerUser()
                    val url = call.jsonBody().str("url").ifEmpty { throw HttpError(422, "url is required") }
                    val job = state.jobs.values.firstOrNull { it.owner == user.sub && it.url == url && it.status != "failed" }
                        ?: DownloadJob("job_" + Jwt.random(9), user.sub, url, findVideo(state, url)).also { state.jobs[it.id] = it }
                    call.json(202, mapOf("job_id" to job.id, "status" to job.status))
                }
                s[1] == "youtube" && s[2] == "jobs" && s.size == 4 && call.method == "GET" -> {
                    val user = call.bearerUser()
                    val job = state.jobs[s[3]]?.takeIf { it.owner == user.sub } ?: throw HttpError(404, "Job not found")
                    advance(state, job)
                    call.json(200, mapOf("job_id" to job.id, "status" to job.status, "progress" to
                        when (job.status) { "completed" -> 100; "downloading" -> 50; else -> 0 },
                        "album_id" to job.video?.let { state.albumByName(it.name)?.id }))
                }
                else -> return false
            }
        }
        return true
    }

    private fun advance(state: LibraryState, job: DownloadJob) {
        if (job.status == "completed" || job.status == "failed") return
        job.polls++
        job.status = when {
            job.polls == 1 -> "pending"
            job.video == null -> "failed"
            job.polls == 2 -> "downloading"
            else -> "completed".also { addVideo(state, job.video) }
        }
    }

    fun addVideo(state: LibraryState, v: Video): AlbumRec =
        state.addAlbum(v.name, v.artist, v.festival, v.year, "", v.key.takeIf { !it.contains('/') }, listOf(v.name to v.duration))

    /** The video a YouTube (watch?v=, youtu.be/, /live/, /shorts/) or SoundCloud (path) link names. */
    fun findVideo(state: LibraryState, url: String): Video? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        val host = uri.host.orEmpty()
        val key = when {
            host.contains("soundcloud.com") -> uri.path.orEmpty().trim('/')
            host.contains("youtu.be") -> uri.path.orEmpty().trim('/')
            else -> Call.parseForm(uri.rawQuery)["v"]?.firstOrNull() ?: uri.path.orEmpty().trim('/').substringAfterLast('/')
        }
        return state.videos.firstOrNull { it.key.isNotEmpty() && it.key == key }
    }

    /** An APK-shaped zip naming its version. */
    private fun apk(code: Int): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("META-INF/version.txt")); z.write("versionCode=$code\n".toByteArray()); z.closeEntry()
        }
    }.toByteArray()
}
