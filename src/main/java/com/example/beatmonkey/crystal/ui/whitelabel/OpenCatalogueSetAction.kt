/*
 * Click handler that opens the given catalogue set by its crate item id.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

private class OpenCatalogueSetAction(
  private val onOpenSet: (String) -> Unit,
  private val other: CatalogueSetItem,
) : () -> Unit {
  override fun invoke() = onOpenSet(other.crateItem.id)
}
