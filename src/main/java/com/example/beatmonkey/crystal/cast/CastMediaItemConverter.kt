/*
 * Translates playback items between Media3 and Cast in both directions, delegating the bulk
 * conversion to another MediaItemConverter. The outbound path resolves a stream URI, rejects
 * local-only ones, defaults the MIME type, cleans artwork and records songId and albumId. The
 * inbound path uses the delegate only when a usable embedded payload exists and builds an item by
 * hand otherwise. Both directions meet in the mediaId-keyed cache: entries are written outbound
 * and read inbound, so identity can survive a trip that drops customData.
 */
package com.example.beatmonkey.crystal.cast

import android.net.Uri
import android.os.Bundle
import androidx.media3.cast.DefaultMediaItemConverter
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.google.android.gms.cast.MediaMetadata as CastMetadata
import com.google.android.gms.cast.MediaQueueItem
import java.util.concurrent.ConcurrentHashMap

/**
 * Konvertiert Media3-MediaItems in Cast-MediaQueueItems für den Google Cast Remote Player
 * und zurück.
 *
 * Lokale URIs werden abgelehnt ([CastTransferPolicy.isLocalOnlyUri]), Artwork-URIs werden über
 * [CastTransferPolicy.sanitizeCastArtworkUri] bereinigt.
 *
 * Die Beatmonkey-Identität (songId/albumId) wird als top-level customData mitgeschickt und
 * zusätzlich in einer [ConcurrentHashMap] nach mediaId zwischengespeichert, damit
 * `toMediaItem` sie auch ohne customData wiederherstellen kann.
 */
class CastMediaItemConverter(
    private val delegate: MediaItemConverter = DefaultMediaItemConverter()
) : MediaItemConverter {

    /**
     * Either id may be null, but an entry is only stored when at least one of them is present.
     */
    private data class IdentityExtras(val songId: String?, val albumId: String?)
    /**
     * Entries are overwritten per mediaId and never evicted except by clearCache; the concurrent
     * map tolerates the two directions being called from different threads.
     */
    private val extrasByMediaId = ConcurrentHashMap<String, IdentityExtras>()

    override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem {
        /**
         * Prefers the localConfiguration URI over requestMetadata.mediaUri and throws if neither
         * exists.
         */
        val mediaUri = mediaItem.localConfiguration?.uri
            ?: mediaItem.requestMetadata.mediaUri
            ?: throw IllegalArgumentException("Cast mediaItem requires a stream URI")

        if (CastTransferPolicy.isLocalOnlyUri(mediaUri.toString())) {
            throw IllegalArgumentException("Local-only URI cannot be sent to Cast")
        }

        /**
         * Missing or blank MIME types become audio/mpeg.
         */
        val cleanMimeType = mediaItem.localConfiguration?.mimeType
            ?.takeIf { it.isNotBlank() }
            ?: "audio/mpeg"

        // Artwork-URI über CastTransferPolicy bereinigen; bei null entfällt das Artwork.
        val rawArt = mediaItem.mediaMetadata.artworkUri?.toString()
        val cleanArt = CastTransferPolicy.sanitizeCastArtworkUri(rawArt, null)
        val cleanArtUri = cleanArt?.let { Uri.parse(it) }
        // Beatmonkey-Identitaet aus den MediaMetadata-Extras lesen. Sie wird auf zwei
        // Wegen weitergegeben:
        //
        //   Als top-level customData-Keys `beatmonkeySongId`/`beatmonkeyAlbumId`
        //   des Cast-Items.
        //   Ueber einen prozesslokalen Cache nach mediaId, falls beim Rueckweg
        //   kein customData vorhanden ist.
        val songId = mediaItem.mediaMetadata.extras
            ?.getString("songId")
            ?.takeIf { it.isNotBlank() }
        val albumId = mediaItem.mediaMetadata.extras
            ?.getString("albumId")
            ?.takeIf { it.isNotBlank() }
        /**
         * Example: mediaId "m1" with songId "s9" and no albumId stores m1 → (s9, null); a blank
         * mediaId stores nothing.
         */
        if (mediaItem.mediaId.isNotBlank() && (songId != null || albumId != null)) {
            extrasByMediaId[mediaItem.mediaId] = IdentityExtras(songId, albumId)
        }

        /**
         * Setting the URI on the builder gives the item a localConfiguration even when the URI
         * came only from requestMetadata, which the require below and the delegate rely on.
         */
        val sanitizedItem = mediaItem.buildUpon()
            .setUri(mediaUri)
            .setMimeType(cleanMimeType)
            .setMediaMetadata(
                mediaItem.mediaMetadata.buildUpon()
                    .setArtworkUri(cleanArtUri)
                    .build()
            )
            .build()

        require(sanitizedItem.localConfiguration != null) { "Cast mediaItem missing localConfiguration" }

        val cast = delegate.toMediaQueueItem(sanitizedItem)

        /**
         * The ids are written into the delegate's customData object in place, and only when that
         * object exists; otherwise only the cache carries them.
         */
        val root = cast.media?.customData
        if (root != null) {
            if (songId != null) root.put(KEY_SONG_ID, songId)
            if (albumId != null) root.put(KEY_ALBUM_ID, albumId)
        }
        return cast
    }

    override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem {
        val customData = mediaQueueItem.media?.customData
        // Example: an embedded object with a uri but a blank mediaId counts as absent and goes
        // straight to the fallback.
        val hasEmbeddedMediaItem = customData
            ?.optJSONObject(KEY_DELEGATE_MEDIA_ITEM)
            ?.let { embedded ->
                embedded.optString("uri").isNotBlank() &&
                    embedded.optString("mediaId").isNotBlank()
            }
            ?: false
        // Nur mit eingebettetem mediaItem-Payload (uri und mediaId) an den Delegate
        // uebergeben; schlaegt er fehl, wird das Fallback-Item gebaut.
        val rawResult = if (hasEmbeddedMediaItem) {
            // Any exception from the delegate is discarded in favour of the fallback item.
            runCatching { delegate.toMediaItem(mediaQueueItem) }.getOrElse {
                buildFallbackMediaItem(mediaQueueItem)
            }
        } else {
            // Kein vollständiger MediaItem-Payload vorhanden.
            buildFallbackMediaItem(mediaQueueItem)
        }
        // The lookup uses the resulting mediaId; for fallback items that is contentId or
        // contentUrl, so it hits only if that equals the mediaId used outbound.
        val cachedExtras = extrasByMediaId[rawResult.mediaId]
        // Resolved per field: customData wins, and the cache fills gaps, e.g. a songId from
        // customData combined with a cached albumId.
        val songId = customData?.optString(KEY_SONG_ID)
            ?.takeIf { it.isNotBlank() }
            ?: cachedExtras?.songId
        val albumId = customData?.optString(KEY_ALBUM_ID)
            ?.takeIf { it.isNotBlank() }
            ?: cachedExtras?.albumId
        // Copies the existing extras into a new Bundle so the result item's extras are extended
        // rather than edited in place.
        val extras = Bundle(rawResult.mediaMetadata.extras ?: Bundle()).apply {
            if (!songId.isNullOrBlank()) putString("songId", songId)
            if (!albumId.isNullOrBlank()) putString("albumId", albumId)
        }
        // Whatever the delegate produced, the item is marked playable, not browsable, and typed as
        // music.
        return rawResult.buildUpon()
            .setMediaMetadata(
                rawResult.mediaMetadata.buildUpon()
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setExtras(extras)
                    .build()
            )
            .build()
    }

    /**
     * Rebuilds an item purely from the Cast MediaInfo fields when no delegate result is available.
     */
    private fun buildFallbackMediaItem(mediaQueueItem: MediaQueueItem): MediaItem {
        val media = mediaQueueItem.media
        val rawContentUrl = media?.contentUrl?.takeIf { it.isNotBlank() }
        val rawContentId = media?.contentId?.takeIf { it.isNotBlank() }
        // contentId nur als Stream-URI nutzen, wenn sie eine absolute HTTP(S)-URL ist.
        val normalizedContentUrl = rawContentUrl
            ?: rawContentId?.takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
        // With neither value present the mediaId is the empty string.
        val fallbackMediaId = rawContentId ?: rawContentUrl.orEmpty()
        val contentType = media?.contentType?.takeIf { it.isNotBlank() } ?: "audio/mpeg"

        val castMetadata = media?.metadata
        // Each key is checked before getString, so absent fields stay null in the metadata.
        val title = castMetadata?.takeIf { it.containsKey(CastMetadata.KEY_TITLE) }
            ?.getString(CastMetadata.KEY_TITLE)
        val subtitle = castMetadata?.takeIf { it.containsKey(CastMetadata.KEY_SUBTITLE) }
            ?.getString(CastMetadata.KEY_SUBTITLE)
        val artist = castMetadata?.takeIf { it.containsKey(CastMetadata.KEY_ARTIST) }
            ?.getString(CastMetadata.KEY_ARTIST)
        val albumTitle = castMetadata?.takeIf { it.containsKey(CastMetadata.KEY_ALBUM_TITLE) }
            ?.getString(CastMetadata.KEY_ALBUM_TITLE)
        // Only the first Cast image is used as artwork.
        val rawArt = castMetadata?.images?.firstOrNull()?.url?.toString()
        val cleanArt = rawArt?.let { CastTransferPolicy.sanitizeCastArtworkUri(it, null) }
        val artworkUri = cleanArt?.let { Uri.parse(it) }

        val mediaMetadata = MediaMetadata.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setArtist(artist)
            .setAlbumTitle(albumTitle)
            .setArtworkUri(artworkUri)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .build()
        val builder = MediaItem.Builder().setMediaId(fallbackMediaId).setMimeType(contentType).setMediaMetadata(mediaMetadata)
        // Without a URI the built item has no localConfiguration.
        if (normalizedContentUrl != null && normalizedContentUrl.isNotBlank()) {
            builder.setUri(Uri.parse(normalizedContentUrl))
        }
        return builder.build()
    }

    private companion object {
        const val KEY_DELEGATE_MEDIA_ITEM = "mediaItem"
        const val KEY_SONG_ID = "beatmonkeySongId"
        const val KEY_ALBUM_ID = "beatmonkeyAlbumId"
    }
    /**
     * After clearing, inbound identity comes only from customData.
     */
    fun clearCache() { extrasByMediaId.clear() }
}
