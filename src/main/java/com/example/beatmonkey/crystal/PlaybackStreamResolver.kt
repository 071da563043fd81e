/*
 * Checks whether an HTTP(S) stream URL points outside the configured server's own stream endpoint,
 * and resolves a media id to a playable song with an authenticated stream URL. The id is tried
 * first as a song and then as an album, using lookups passed in by the caller. Lookup failures
 * become null, while cancellation still propagates.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.data.Song
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.CancellationException

object PlaybackStreamResolver {
    /**
     * Returns true only for HTTP(S) stream URLs which are not rooted at the
     * configured REST base under the same origin.
     */
    fun isExternalHttpStream(value: String?, serverUrl: String): Boolean {
        val url = httpUri(value) ?: return false
        val server = httpUri(serverUrl.ifBlank { "https://music.example" }) ?: return false
        // Trims a trailing slash and then "/rest", so a base path of "/app/rest/" becomes "/app",
        // and the paths to match are "/app/rest/stream" and "/app/rest/stream.view".
        val restBase = (server.path ?: "").trimEnd('/').removeSuffix("/rest")
        val sameOrigin = url.scheme.equals(server.scheme, ignoreCase = true) &&
            url.host.equals(server.host, ignoreCase = true) &&
            url.effectivePort() == server.effectivePort()
        val isAuthenticatedNavidromeStream = url.path == "$restBase/rest/stream" ||
            url.path == "$restBase/rest/stream.view"
        // The URL is external if the origin differs or if the path is neither stream endpoint.
        // Only a same-origin stream path returns false.
        return !sameOrigin || !isAuthenticatedNavidromeStream
    }

    private fun httpUri(value: String?): URI? {
        if (value == null) return null
        val uri = try {
            URI(value)
        } catch (e: URISyntaxException) {
            return null
        }
        // Keeps only http or https URIs that have a host. Relative or opaque strings have a null
        // scheme or host, so they give null.
        return uri.takeIf {
            (it.scheme.equals("http", ignoreCase = true) || it.scheme.equals("https", ignoreCase = true)) &&
                !it.host.isNullOrBlank()
        }
    }

    private fun URI.effectivePort(): Int = if (port != -1) port else if (scheme.equals("https", true)) 443 else 80

    suspend fun resolveSong(
        mediaId: String,
        getSong: suspend (String) -> Result<Song>,
        getAlbumSongs: suspend (String) -> Result<List<Song>>,
        authenticatedStream: (String) -> String,
    ): ResolvedSong {
        if (mediaId.isBlank()) throw ResolutionException("Geen afspeelbaar item geselecteerd")
        val directSong = lookup { getSong(mediaId) }
        // The album lookup runs only when the song lookup gives nothing. Its first song is played,
        // and its size becomes songCount, which stays null for a direct song.
        val albumSongs = if (directSong == null) lookup { getAlbumSongs(mediaId) } else null
        val selected = directSong
            ?: albumSongs?.firstOrNull()
            ?: throw ResolutionException("Liveset niet meer beschikbaar; vernieuw de bibliotheek")
        if (selected.id.isBlank()) throw ResolutionException("Liveset bevat geen geldig nummer")
        val playbackUrl = authenticatedStream(selected.id)
            .takeIf { it.isNotBlank() }
            ?: throw ResolutionException("Log opnieuw in om deze liveset af te spelen")
        return ResolvedSong(selected, playbackUrl, albumSongs?.size)
    }

    // Turns failures into null, but lets cancellation propagate.
    private suspend fun <T> lookup(block: suspend () -> Result<T>): T? {
        val result = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        val error = result.exceptionOrNull()
        // A Result that holds a cancellation is rethrown instead of being treated as a missing
        // item.
        if (error is CancellationException) throw error
        return result.getOrNull()
    }

    data class ResolvedSong(
        val song: Song,
        val streamUrl: String,
        val songCount: Int? = null,
    )

    class ResolutionException(message: String) : IllegalStateException(message)
}
