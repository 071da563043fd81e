/*
 * Click handler that shares one track row: it builds the row's title, liveset id and start
 * position, then passes them to shareWithRecordingLink along with a TrackRecordingLinkAction that
 * supplies the shared text.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.components.shareWithRecordingLink
import kotlinx.coroutines.CoroutineScope

internal class ShareTrackAction(
    private val row: SetTrackRowModel,
    private val resolvedLiveset: LivesetItem,
    private val context: Context,
    private val scope: CoroutineScope,
    private val albumId: String,
    private val crateItem: CrateItem,
) : () -> Unit {
    override fun invoke() {
        // A non-blank mashupWith is appended, so title "Intro" with mashupWith "Outro" gives
        // "Intro w/ Outro"; a null or blank value leaves the plain title.
        val displayTitle = row.mashupWith
            ?.takeIf { it.isNotBlank() }
            ?.let { "${row.title} ${context.getString(R.string.wl_set_tl_mashup_prefix)} $it" }
            ?: row.title
        // A blank liveset id falls back to albumId, and this same id goes to both the share call
        // and the text provider so they agree.
        val resolvedLivesetId = resolvedLiveset.id.ifBlank { albumId }
        val playbackPositionMs = if (row.hasValidTimestamp) row.timestampSec else 0L
        shareWithRecordingLink(
            context = context,
            coroutineScope = scope,
            setOrSongId = resolvedLivesetId,
            seconds = playbackPositionMs,
            chooserTitle = context.getString(R.string.wl_set_trk_share),
            buildText = ShareTextFormatter(
                shareTitle = displayTitle,
                row = row,
                crateItem = crateItem,
                shareSetId = resolvedLivesetId,
                resolvedLiveset = resolvedLiveset,
            ),
        )
    }
}
