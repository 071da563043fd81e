/*
 * Renders one booth tracklist row inside a lazy list. It picks the row by position, draws a mix
 * connector above it when a blend precedes it, and works out the favorite and followed state. It
 * then hands TrackRow callbacks that forward to the injected handlers. One instance holds all
 * list-wide data and callbacks, so it serves every index, and invoke only enters the LazyItemScope
 * extension.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.ui.isTrackMomentRowFavorite
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import kotlinx.coroutines.CoroutineScope

internal class BoothTracklistItemContent(
    private val items: List<SetTrackRowModel>,
    private val setId: String,
    private val setTitle: String,
    private val djName: String?,
    private val favoriteMomentKeys: Set<String>,
    private val favoriteMoments: List<TrackMomentSnapshot>,
    private val followedIdKeys: Set<String>,
    private val colors: WhiteLabelColors,
    private val context: Context,
    private val onSeekToMs: (Long) -> Unit,
    private val onIdentifyRow: (SetTrackRowModel) -> Unit,
    private val onToggleFollowId: (String) -> Unit,
    private val activeTrackMenuRow: MutableState<SetTrackRowModel?>,
    private val onToggleFavoriteMoment: (SetTrackRowModel) -> Unit,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.boothListItem(index)
    }

    @Composable
    private fun LazyItemScope.boothListItem(index: Int) {
        val row = items[index]
        // The connector is skipped for the first item and for zero or negative mix times. For
        // example, index 0 with mixBeforeSec 12 draws none.
        if (index > 0 && row.mixBeforeSec > 0) {
            MixConnector(row.mixBeforeSec, isCurrent = row.isCurrent)
        }
        // The key joins the set id with the row's own index field, not its list position, so
        // followedIdKeys entries must use this same form. For example, set "a" with row index 3
        // gives "a_3".
        val keyStr = "${setId}_${row.index}"
        val snapshot = buildSetTrackMomentSnapshot(setId, row, setTitle, djName)
        // The favorite check receives both the key set and the stored snapshot list, along with
        // the snapshot just built for this row.
        val isFav = isTrackMomentRowFavorite(
            setId,
            snapshot,
            favoriteMomentKeys,
            favoriteMoments,
        )
        val isFollowed = keyStr in followedIdKeys
        TrackRow(
            row = row,
            isFollowed = isFollowed,
            onCartClick = { seekToTrack(row, onSeekToMs, context) },
            onToggleFavoriteId = { identifyRowForCrate(row, onIdentifyRow) },
            onFollowId = { onToggleFollowId(keyStr) },
            onOpenTrackMenu = { openTrackMenuForRow(row, activeTrackMenuRow) },
            isFavorite = isFav,
            onToggleFavorite = { toggleFavoriteTrackMomentForRow(row, onToggleFavoriteMoment) },
            onAddTracklist = { addTracklistForRow(row, djName, setTitle, setId, context, scope) },
            // ID rows get no DJ action
            onOpenDj = if (row.isId) null else {
                { openDjForRow(row, djName, context) }
            },
            showActions = true,
            onCloseMenu = { activeTrackMenuRow.value = null },
            background = colors.sheetBg,
        )
    }
}
