/*
 * Renders the DJs section of the dig screen as a lazy-list item. A header's action opens the
 * catalogue on the DJs segment, and a horizontal row below it shows one portrait per entry in
 * visibleDjs, in list order.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.ui.theme.WL

internal class DigDjsContent(private val onOpenCatalogue: (CatalogueLaunchRequest) -> Unit, private val visibleDjs: List<DJSummary>, private val onDjClick: (String) -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
                Spacer(Modifier.height(22.dp))
                    DigSectionHeader(
                        title = stringResource(R.string.wl_dig_djs_title),
                        actionLabel = stringResource(R.string.wl_dig_all_link),
                        onAction = { onOpenCatalogue(CatalogueLaunchRequest(segment = CatalogueSegment.DJS)) },
                    )
                    Spacer(Modifier.height(12.dp))
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = WL.screenPadding),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // The key joins id and dj_name, so two entries sharing both would collide
                        // and make the lazy row throw. An empty list shows the header over an
                        // empty row.
                        items(
                            visibleDjs.size,
                            key = NullableItemKeyLookup({ "dj_${(it as DJSummary).id}_${it.dj_name}" }, visibleDjs),
                            contentType = NullableItemContentTypeLookup(DigDjRowNullContentType, visibleDjs),
                        ) { index ->
                            val dj = visibleDjs[index]
                            DjPortraitItem(dj) { onDjClick(dj.dj_name) }
                        }
                    }
    }
}
