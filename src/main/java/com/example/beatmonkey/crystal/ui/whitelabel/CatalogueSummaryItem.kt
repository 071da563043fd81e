/*
 * Renders the catalogue summary card after a 16 dp spacer, showing how many entries fullCatalog
 * holds, and opens the catalogue on its sets segment when clicked.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.WL

internal class CatalogueSummaryItem(
    private val fullCatalog: List<CrateItem>,
    private val onOpenCatalogue: (CatalogueLaunchRequest) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Spacer(modifier = Modifier.height(16.dp))
        // Keyed only on onOpenCatalogue, so the click lambda survives recompositions that change
        // only fullCatalog; every click sends a new CatalogueLaunchRequest for the SETS segment.
        val onClick = remember(onOpenCatalogue) {
            { onOpenCatalogue(CatalogueLaunchRequest(segment = CatalogueSegment.SETS)) }
        }
        CatalogueSummaryCard(
            catalogSize = fullCatalog.size,
            onClick = onClick,
            modifier = Modifier.padding(horizontal = WL.screenPadding)
        )
    }
}
