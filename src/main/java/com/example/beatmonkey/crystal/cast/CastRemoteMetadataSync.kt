/*
 * Reads track metadata from a Cast MediaStatus and merges it into the Media3 item the CastPlayer
 * currently shows. extractFields picks the media for the current queue item, falling back to the
 * status media info, and copies its text fields and first artwork URL into a RemoteMetadataFields.
 * mergeMetadata then overlays only the non-blank remote values onto the local metadata, and only
 * when the remote content id matches the local media id. extractFromClient chains both steps for a
 * live RemoteMediaClient and CastPlayer.
 */
package com.example.beatmonkey.crystal.cast

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus

/**
 * Pure merge logic for the RemoteMediaClient metadata sync path in CastPlayer.
 */
@OptIn(UnstableApi::class)
object CastRemoteMetadataSync {

    /**
     * Pure field carrier for the metadata merge result.
     */
    data class RemoteMetadataFields(
        val contentId: String?,
        val title: String?,
        val artist: String?,
        val albumTitle: String?,
        val subtitle: String?,
        val artworkUrl: String?
    )

    /**
     * Extract authoritative metadata fields from a [MediaStatus].
     */
    fun extractFields(status: MediaStatus?): RemoteMetadataFields? {
        /**
         * The queue entry for currentItemId wins over mediaInfo. A null status, or neither media
         * being present, yields a null currentItem.
         */
        val currentItem = status?.let { mediaStatus ->
            selectPreferredMedia(
                queueItemMedia = mediaStatus.getQueueItemById(mediaStatus.currentItemId)?.media,
                statusMediaInfo = mediaStatus.mediaInfo
            )
        }
        /**
         * A media item with no metadata still reports its contentId, with every other field null.
         * A missing media item returns null.
         */
        val metadata = currentItem?.metadata ?: return currentItem?.let {
            RemoteMetadataFields(it.contentId, null, null, null, null, null)
        }
        /**
         * Each text key is read only when present, so absent keys stay null. Artwork is the URL of
         * the first image, or null when the image list is empty.
         */
        return RemoteMetadataFields(
            contentId = currentItem.contentId,
            title = if (metadata.containsKey(MediaMetadata.KEY_TITLE)) metadata.getString(MediaMetadata.KEY_TITLE) else null,
            artist = if (metadata.containsKey(MediaMetadata.KEY_ARTIST)) metadata.getString(MediaMetadata.KEY_ARTIST) else null,
            albumTitle = if (metadata.containsKey(MediaMetadata.KEY_ALBUM_TITLE)) metadata.getString(MediaMetadata.KEY_ALBUM_TITLE) else null,
            subtitle = if (metadata.containsKey(MediaMetadata.KEY_SUBTITLE)) metadata.getString(MediaMetadata.KEY_SUBTITLE) else null,
            artworkUrl = metadata.images.firstOrNull()?.url?.toString()
        )
    }

    /**
     * Pure merge logic: given current Media3 [MediaItem] and extracted remote fields,
     * produce the updated mediaId and Media3 metadata.
     * Returns the old metadata unchanged when fields are blank/null or don't belong
     * to the current item.
     */
    fun mergeMetadata(
        currentItem: MediaItem?,
        remoteFields: RemoteMetadataFields?,
        parseUri: (String) -> Uri?
    ): Pair<String?, androidx.media3.common.MediaMetadata?> {
        val oldMetadata = currentItem?.mediaMetadata
        // The local media id is preferred. The remote contentId is used only when there is no
        // current item.
        val mediaId = if (currentItem == null) remoteFields?.contentId else (currentItem.mediaId ?: remoteFields?.contentId)

        if (remoteFields == null) return mediaId to oldMetadata

        // Blank counts as absent. For example, a title of "" and an artist of " " with the other
        // fields null give false, and the old metadata comes back untouched.
        val hasAuthoritativeFields = listOf(
            remoteFields.title,
            remoteFields.artist,
            remoteFields.albumTitle,
            remoteFields.subtitle,
            remoteFields.artworkUrl
        ).any { !it.isNullOrBlank() }
        if (!hasAuthoritativeFields) return mediaId to oldMetadata

        // A differing remote contentId means the status describes another item, so nothing is
        // merged. A null remote contentId skips this check.
        if (currentItem != null &&
            remoteFields.contentId != null &&
            remoteFields.contentId != currentItem.mediaId
        ) {
            return mediaId to oldMetadata
        }

        // If either sanitizeCastArtworkUri or parseUri returns null, the artwork stays as it was
        // locally.
        val artworkUri = remoteFields.artworkUrl?.let { raw ->
            CastTransferPolicy.sanitizeCastArtworkUri(raw, null)?.let { parseUri(it) }
        }
        // Building on the old metadata keeps the local fields that the remote side leaves blank.
        // EMPTY is the base when no local metadata exists.
        val mergedMetadata = oldMetadata
            ?.buildUpon()
            ?: androidx.media3.common.MediaMetadata.EMPTY.buildUpon()
        if (!remoteFields.title.isNullOrBlank()) mergedMetadata.setTitle(remoteFields.title)
        if (!remoteFields.artist.isNullOrBlank()) mergedMetadata.setArtist(remoteFields.artist)
        if (!remoteFields.albumTitle.isNullOrBlank()) mergedMetadata.setAlbumTitle(remoteFields.albumTitle)
        if (!remoteFields.subtitle.isNullOrBlank()) mergedMetadata.setSubtitle(remoteFields.subtitle)
        if (artworkUri != null) mergedMetadata.setArtworkUri(artworkUri)

        return mediaId to mergedMetadata.build()
    }

    /**
     * Full extraction method.
     * Reads [RemoteMediaClient][com.google.android.gms.cast.framework.media.RemoteMediaClient]
     * state and the current Media3 item from [CastPlayer][androidx.media3.cast.CastPlayer], then delegates to
     * [mergeMetadata] for the pure merge step.
     */
    fun extractFromClient(
        rmc: com.google.android.gms.cast.framework.media.RemoteMediaClient,
        targetCastPlayer: androidx.media3.cast.CastPlayer,
        parseUri: (String) -> Uri?
    ): Pair<String?, androidx.media3.common.MediaMetadata?> {
        val fields = extractFields(rmc.mediaStatus)
        return mergeMetadata(targetCastPlayer.currentMediaItem, fields, parseUri)
    }

    /**
     * Prefers the queue item's media over the status media info.
     * Accepts any nullable types so callers don't need to construct real Cast models.
     */
    fun <T> selectPreferredMedia(
        queueItemMedia: T?,
        statusMediaInfo: T?
    ): T? = queueItemMedia ?: statusMediaInfo
}
