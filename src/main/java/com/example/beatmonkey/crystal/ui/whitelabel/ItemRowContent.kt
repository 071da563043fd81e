/*
 * Renders one lazy-list row. The index picks a catalogue set, SetRow shows it, and a click passes
 * that set to onOpenSet.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

public class ItemRowContent(
  private val items: List<CatalogueSetItem>,
  private val onOpenSet: (CatalogueSetItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(item: LazyItemScope, index: Int) {
    val setItem = items[index]
    SetRow(
      setItem,
      { onOpenSet(setItem) },
    )
  }
}
