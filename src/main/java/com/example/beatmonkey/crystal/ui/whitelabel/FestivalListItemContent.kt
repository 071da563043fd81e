/*
 * Draws the festival row at a given index of a lazy list and skips the work when Compose reports
 * that nothing changed. The item is cast to FestivalGroup and handed to the festival row along
 * with the SVG image loader. The row also gets a remembered SelectFestivalAction, which writes the
 * four catalogue state holders when tapped. The action is rebuilt only when the group instance
 * changes, because the holders are fixed fields of this object.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import coil.ImageLoader
import com.example.beatmonkey.crystal.ui.FestivalGroup

/** Renders one festival row of the catalogue's festival list. */
class FestivalListItemContent(
    private val items: List<Any?>,
    private val svgImageLoader: ImageLoader,
    private val festivalFilterState: MutableState<String?>,
    private val activeFilterState: MutableState<CatalogueSetFilter>,
    private val searchQueryState: MutableState<String>,
    private val activeSegmentState: MutableState<CatalogueSegment>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Scope is checked only if the caller left bits 6 clear: 4 marks it changed and 2
        // unchanged. The index gets 32 or 16 in the same way.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index changed
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // The cast throws if the entry at this index is not a FestivalGroup.
            val group = items[index] as FestivalGroup
            composer.startReplaceGroup(1213976611)
            composer.startReplaceGroup(316261730)
            // changedInstance compares by identity, so a new but equal FestivalGroup still
            // rebuilds the action.
            val groupChanged = composer.changedInstance(group)
            var onClick = composer.rememberedValue()
            if (groupChanged || onClick === Composer.Empty) {
                onClick = SelectFestivalAction(
                    group, festivalFilterState, activeFilterState,
                    searchQueryState, activeSegmentState
                )
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            CatalogueFestivalRow(group, svgImageLoader, onClick as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
