/*
 * Turns a requested media item into a playable one by trying a fixed chain of sources in order: a
 * local file URI when nothing plays remotely, an external HTTP(S) URI, a downloaded copy, an
 * external favorite, and finally server resolution through PlaybackStreamResolver. Each branch
 * copies the item's extras into a new Bundle, rewrites the id and URL keys, passes title, artist
 * and album to putBaseSetMetadataIfAbsent, and updates DiagnosticsStore before returning. The two
 * volatile album caches supply fallback metadata only on the server path. The Sonos coordinator
 * and the cast and Sonos checks decide which branches are allowed.
 */
package com.example.beatmonkey.crystal

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.Sanitizer

/**
 * Media library service whose resolution logic reads the Sonos coordinator and the two album
 * caches below; the caches are only read here, never written.
 */
class PlaybackService : MediaLibraryService() {

    /**
     * One coordinator per service instance; a staged speaker counts as a remote target, which
     * makes resolution skip the local-file and download branches.
     */
    internal val sonosCoordinator = SonosTransferCoordinator()

    /**
     * Volatile so that a coroutine reading this from another thread sees the latest list
     * reference; the list is replaced as a whole rather than edited, and it is searched before
     * cachedAllAlbums.
     */
    @Volatile
    internal var cachedRecentAlbums: List<Album> = emptyList()

    @Volatile
    internal var cachedAllAlbums: List<Album> = emptyList()

    // Resolves a media item into a playable item, filling in its stream source, metadata and artwork.
    internal suspend fun resolveItemToPlayable(item: MediaItem): MediaItem {
        // The media id is the fallback for albumId and songId in every branch, and the lookup key
        // for downloads and favorites.
        val mediaId = item.mediaId
        DebugLogger.log("PlaybackService", "resolveItemToPlayable requested for mediaId: $mediaId")

        // Read once and passed to isExternalHttpStream, so URLs on the configured server are not
        // treated as external streams.
        val rawServerUrl = NavidromeClient.getPreferencesManager().serverUrl

        // Without a remote target, tracks whose media URI is a local file keep that file URI
        // instead of resolving to Navidrome.
        val requestedMediaUri = item.requestMetadata.mediaUri
            ?: item.mediaMetadata.extras?.getString("audioUrl")?.takeIf { it.isNotBlank() }?.let(Uri::parse)
            ?: item.localConfiguration?.uri
        // Null when all three sources are missing; for example a null request URI and a blank
        // "audioUrl" extra fall through to the localConfiguration URI.
        val requestedMediaUriString = requestedMediaUri?.toString()
        // A speaker that is only staged still counts, so an item resolved just before a switch
        // already gets a URI a remote device can use.
        val hasRemoteTarget = isCastTargetActive() || isSonosTargetActive() || sonosCoordinator.hasStagedSpeaker()
        // With a remote target, a local-only URI skips this branch and continues down the chain
        // instead.
        if (!hasRemoteTarget && CastTransferPolicy.isLocalOnlyUri(requestedMediaUriString)) {
            val fallbackArtworkUri = getValidArtworkUri(item.mediaMetadata.artworkUri, mediaId)
            val fallbackExtras = item.mediaMetadata.extras
            // A pre-existing albumId extra wins; otherwise the media id doubles as the album id.
            val fallbackAlbumId = fallbackExtras?.getString("albumId") ?: mediaId
            // Bundle(Bundle) copies the extras, so the incoming item's own Bundle is not mutated;
            // the marker key is dropped from the copy.
            val fallbackBundle = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
                remove("wl_client_unresolved_item")
                putString("albumId", fallbackAlbumId)
                putString("songId", mediaId)
                // Only written when non-blank; otherwise any "audioUrl" already in the copied
                // extras stays as it was.
                if (!requestedMediaUriString.isNullOrBlank()) {
                    putString("audioUrl", requestedMediaUriString)
                }
            }
            val fallbackTitle = item.mediaMetadata.title?.toString().orEmpty()
            val fallbackArtist = item.mediaMetadata.artist?.toString().orEmpty()
            val fallbackAlbumTitle = item.mediaMetadata.albumTitle?.toString().orEmpty()
            // Missing title, artist or album are passed as empty strings rather than null.
            putBaseSetMetadataIfAbsent(fallbackBundle, fallbackTitle, fallbackArtist, fallbackAlbumTitle)

            // A blank or missing MIME type falls back to "audio/mpeg".
            val fallbackMimeType = item.localConfiguration?.mimeType?.takeIf { it.isNotBlank() } ?: "audio/mpeg"
            // Diagnostics are refreshed before the return, as in every branch, so the snapshot
            // reflects the item actually handed to the player.
            DiagnosticsStore.updateSelection(fallbackAlbumId, mediaId)
            DiagnosticsStore.updatePlayerSnapshot(
                currentMediaId = mediaId,
                currentMimeType = fallbackMimeType,
                currentMediaUri = requestedMediaUriString
            )

            DebugLogger.log(
                "PlaybackService",
                "resolveItemToPlayable: keeping local file URI path=${Sanitizer.sanitizeStreamPath(requestedMediaUriString)}"
            )

            // The URI is set on both the item and its request metadata so the two agree; the
            // title, artist and album already on the item are kept unchanged.
            return item.buildUpon()
                .setUri(requestedMediaUri)
                .setMimeType(fallbackMimeType)
                .setRequestMetadata(item.requestMetadata.buildUpon().setMediaUri(requestedMediaUri).build())
                .setMediaMetadata(
                    item.mediaMetadata.buildUpon()
                        .setArtworkUri(fallbackArtworkUri)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setExtras(fallbackBundle)
                        .build()
                )
                .build()
        }

        // External HTTP(S) streams keep their own URI.
        if (
            PlaybackStreamResolver.isExternalHttpStream(
                streamUrl = requestedMediaUriString,
                serverUrl = rawServerUrl
            )
        ) {
            // The external-stream branch uses the same sequence as the local one, but keeps the
            // request metadata untouched.
            val fallbackArtworkUri = getValidArtworkUri(item.mediaMetadata.artworkUri, mediaId)
            val fallbackBundle = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
                remove("wl_client_unresolved_item")
                // getString inside apply reads the copied bundle, so an existing albumId or songId
                // extra is preserved and mediaId is only the default.
                putString("albumId", getString("albumId") ?: mediaId)
                putString("songId", getString("songId") ?: mediaId)
                if (!requestedMediaUriString.isNullOrBlank()) putString("audioUrl", requestedMediaUriString)
            }
            val fallbackTitle = item.mediaMetadata.title?.toString().orEmpty()
            val fallbackArtist = item.mediaMetadata.artist?.toString().orEmpty()
            val fallbackAlbumTitle = item.mediaMetadata.albumTitle?.toString().orEmpty()
            putBaseSetMetadataIfAbsent(fallbackBundle, fallbackTitle, fallbackArtist, fallbackAlbumTitle)

            val fallbackMimeType = item.localConfiguration?.mimeType?.takeIf { it.isNotBlank() } ?: "audio/mpeg"
            // The selection records mediaId as both album and song, even if the bundle kept a
            // different albumId.
            DiagnosticsStore.updateSelection(mediaId, mediaId)
            DiagnosticsStore.updatePlayerSnapshot(
                currentMediaId = mediaId,
                currentMimeType = fallbackMimeType,
                currentMediaUri = requestedMediaUriString
            )

            DebugLogger.log(
                "PlaybackService",
                "resolveItemToPlayable: keeping external HTTP(S) URI for mediaId=$mediaId"
            )

            return item.buildUpon()
                .setUri(requestedMediaUri)
                .setMimeType(fallbackMimeType)
                .setMediaMetadata(
                    item.mediaMetadata.buildUpon()
                        .setArtworkUri(fallbackArtworkUri)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setExtras(fallbackBundle)
                        .build()
                )
                .build()
        }

        // Prefer a downloaded copy when playing locally.
        val downloadedFile = if (hasRemoteTarget) null else OfflineStorage.getDownloadedFile(this, mediaId)
        // The file must exist and be non-empty; a zero-length download falls through to the later
        // branches. downloadedFile is always null while a remote target is present.
        if (downloadedFile != null && downloadedFile.exists() && downloadedFile.length() > 0L) {
            val downloadedTracks = OfflineStorage.getDownloadedTracks(this)
            // The track may be missing from the download list; the item's own metadata and fixed
            // defaults then fill in.
            val track = downloadedTracks.firstOrNull { it.id == mediaId }
            
            val existingArtworkUri = item.mediaMetadata.artworkUri
            // Artwork order: the item's artwork if it is not local-only, then the track's cover
            // URL under the same condition, else getValidArtworkUri with no URI and the media id.
            val offlineArtworkUri = if (existingArtworkUri != null && !CastTransferPolicy.isLocalOnlyUri(existingArtworkUri.toString())) {
                existingArtworkUri
            } else if (track != null && track.coverUrl.isNotEmpty() && !CastTransferPolicy.isLocalOnlyUri(track.coverUrl)) {
                Uri.parse(track.coverUrl)
            } else {
                getValidArtworkUri(null, mediaId)
            }

            // Defaults are "Liveset" for the title, the fixed artist string, and an empty album
            // title.
            val offlineTitle = track?.title ?: item.mediaMetadata.title?.toString() ?: "Liveset"
            val offlineArtist = track?.djName ?: item.mediaMetadata.artist?.toString() ?: "Onbekende Artiest"
            val offlineAlbumTitle = track?.festivalName ?: item.mediaMetadata.albumTitle?.toString() ?: ""
            val offlineAlbumId = track?.id ?: mediaId
            val offlineUri = "file://${downloadedFile.absolutePath}"

            val offlineBundle = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
                remove("wl_client_unresolved_item")
                putString("albumId", offlineAlbumId)
                putString("songId", mediaId)
                putString("audioUrl", offlineUri)
            }
            putBaseSetMetadataIfAbsent(offlineBundle, offlineTitle, offlineArtist, offlineAlbumTitle)

            DiagnosticsStore.updateSelection(offlineAlbumId, mediaId)
            DiagnosticsStore.updatePlayerSnapshot(
                currentMediaId = mediaId,
                currentMimeType = "audio/mpeg",
                currentMediaUri = offlineUri
            )

            DebugLogger.log("PlaybackService", "resolveItemToPlayable [Download]: title=${Sanitizer.sanitize(offlineTitle, 60)}")
            // setCustomCacheKey keys cached data by mediaId rather than by the file URI; the MIME
            // type is always "audio/mpeg" here.
            return item.buildUpon()
                .setMediaId(mediaId)
                .setUri(Uri.parse(offlineUri))
                .setMimeType("audio/mpeg")
                .setCustomCacheKey(mediaId)
                .setRequestMetadata(
                    item.requestMetadata.buildUpon()
                        .setMediaUri(Uri.parse(offlineUri))
                        .build()
                )
                .setMediaMetadata(
                    item.mediaMetadata.buildUpon()
                        .setTitle(offlineTitle)
                        .setArtist(offlineArtist)
                        .setAlbumTitle(offlineAlbumTitle)
                        .setArtworkUri(offlineArtworkUri)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .setExtras(offlineBundle)
                        .build()
                )
                .build()
        }

        // Hydrate direct MediaItems from offline favorites when external HTTP(S)
        val favoriteTrack = OfflineStorage.getFavoriteTracks(this).firstOrNull { it.id == mediaId }
        // Only favorites whose audioUrl is external are handled here; a favorite hosted on the
        // server falls through, but still supplies metadata below.
        if (favoriteTrack != null && PlaybackStreamResolver.isExternalHttpStream(favoriteTrack.audioUrl, rawServerUrl)) {
            // The item's artwork is preferred; a blank favorite cover URL is ignored.
            val fallbackArtwork = item.mediaMetadata.artworkUri ?: favoriteTrack.coverUrl?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
            val fallbackArtworkUri = getValidArtworkUri(fallbackArtwork, mediaId)
            val defaultFallbackTitle = "Liveset"
            val fallbackExtras = item.mediaMetadata.extras
            val fallbackBundle = Bundle(fallbackExtras ?: Bundle()).apply {
                remove("wl_client_unresolved_item")
                putString("albumId", getString("albumId") ?: mediaId)
                putString("songId", getString("songId") ?: mediaId)
                putString("audioUrl", favoriteTrack.audioUrl)
            }
            // Blank favorite title or DJ name fall back to "Liveset" and the fixed artist string,
            // and the same fallbacks are repeated for the returned metadata.
            putBaseSetMetadataIfAbsent(
                fallbackBundle,
                favoriteTrack.title?.takeIf { it.isNotBlank() } ?: defaultFallbackTitle,
                favoriteTrack.djName?.takeIf { it.isNotBlank() } ?: "Onbekende Artiest",
                favoriteTrack.festivalName
            )

            // The ids are read back from the bundle, so pre-existing extras take precedence over
            // mediaId.
            DiagnosticsStore.updateSelection(
                albumId = fallbackBundle.getString("albumId"),
                songId = fallbackBundle.getString("songId")
            )
            DiagnosticsStore.updatePlayerSnapshot(
                currentMediaId = mediaId,
                currentMimeType = "audio/mpeg",
                currentMediaUri = favoriteTrack.audioUrl
            )

            return item.buildUpon()
                .setUri(favoriteTrack.audioUrl)
                .setMimeType("audio/mpeg")
                .setMediaMetadata(
                    item.mediaMetadata.buildUpon()
                        .setTitle(favoriteTrack.title?.takeIf { it.isNotBlank() } ?: defaultFallbackTitle)
                        .setArtist(favoriteTrack.djName?.takeIf { it.isNotBlank() } ?: "Onbekende Artiest")
                        .setAlbumTitle(favoriteTrack.festivalName)
                        .setArtworkUri(fallbackArtworkUri)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .setExtras(fallbackBundle)
                        .build()
                )
                .build()
        }

        // A new repository is built on every call, using the client's current API service.
        val repository = LivesetRepository(NavidromeClient.apiService)
        // The resolver receives the fetch and URL-building steps as lambdas; its result supplies
        // the song, the stream URL and an optional song count.
        val resolved = PlaybackStreamResolver.resolveSong(
            mediaId = mediaId,
            fetchSong = { id -> repository.getSong(id) },
            fetchLiveset = { id -> repository.getLiveset(id) },
            buildPlayableStreamUrl = { id -> NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to id)) }
        )

        val song = resolved.song
        val songId = song.id
        // Example: a song with no albumId and no "albumId" extra makes the album id equal to
        // mediaId.
        val albumId = song.albumId ?: item.mediaMetadata.extras?.getString("albumId") ?: mediaId

        // The recent-album cache is searched first; the full cache is only searched when the
        // recent one has no match.
        val cachedAlbum = cachedRecentAlbums.find { a -> a.id == albumId } ?: cachedAllAlbums.find { a -> a.id == albumId }
        // The cover id falls back to the album id when neither the song nor the cached album has
        // one.
        val coverArtId = song.coverArt ?: cachedAlbum?.coverArt ?: albumId

        // The favorite's cover URL is used here when the item has no artwork, even for a favorite
        // that is not external.
        val existingArtworkUri = item.mediaMetadata.artworkUri ?: favoriteTrack?.coverUrl?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        val artworkUri = getValidArtworkUri(existingArtworkUri, coverArtId)

        val defaultTitle = "Liveset"
        // Title order: favorite, then item, then song; a blank song title uses the cached album's
        // title or name, else "Liveset". Example: with all earlier sources blank and an album with
        // only a name "X", the title is "X".
        val finalTitle = favoriteTrack?.title?.takeIf { it.isNotBlank() } ?: item.mediaMetadata.title?.toString()?.takeIf { it.isNotBlank() }
            ?: song.title.ifBlank { cachedAlbum?.title ?: cachedAlbum?.name ?: defaultTitle }
        // Unlike the title, the artist prefers the server's song value over the favorite and the
        // item.
        val finalArtist = song.artist?.takeIf { it.isNotBlank() } ?: favoriteTrack?.djName?.takeIf { it.isNotBlank() } ?: item.mediaMetadata.artist?.toString()?.takeIf { it.isNotBlank() }
            ?: cachedAlbum?.artist ?: "Onbekende Artiest"
        // The item's album title is taken even when blank, because there is no blank check at that
        // step.
        val finalAlbumTitle = favoriteTrack?.festivalName?.takeIf { it.isNotBlank() } ?: item.mediaMetadata.albumTitle?.toString() ?: song.album ?: cachedAlbum?.name ?: ""

        val finalBundle = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
            remove("wl_client_unresolved_item")
            putString("albumId", albumId)
            putString("songId", songId)
            putString("audioUrl", resolved.streamUrl)
            // The resolved count wins over the cached one; only positive counts are stored.
            // Diagnostics below receive only the resolved count.
            val songCount = resolved.songCount ?: cachedAlbum?.songCount
            if (songCount != null && songCount > 0) {
                putInt("albumSongCount", songCount)
            }
        }
        putBaseSetMetadataIfAbsent(finalBundle, finalTitle, finalArtist, finalAlbumTitle)

        DiagnosticsStore.updateSelection(
            albumId = albumId,
            songId = songId,
            albumSongCount = resolved.songCount
        )
        DiagnosticsStore.updatePlayerSnapshot(
            currentMediaId = mediaId,
            currentMimeType = "audio/mpeg",
            currentMediaUri = resolved.streamUrl
        )

        // The cache key here is the resolved song id, which may differ from the media id that keys
        // downloads.
        return item.buildUpon()
            .setMediaId(mediaId)
            .setUri(resolved.streamUrl)
            .setMimeType("audio/mpeg")
            .setCustomCacheKey(songId)
            .setRequestMetadata(
                item.requestMetadata.buildUpon()
                    .setMediaUri(Uri.parse(resolved.streamUrl))
                    .build()
            )
            .setMediaMetadata(
                item.mediaMetadata.buildUpon()
                    .setTitle(finalTitle)
                    .setArtist(finalArtist)
                    .setAlbumTitle(finalAlbumTitle)
                    .setArtworkUri(artworkUri)
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setExtras(finalBundle)
                    .build()
            )
            .build()
    }

}
