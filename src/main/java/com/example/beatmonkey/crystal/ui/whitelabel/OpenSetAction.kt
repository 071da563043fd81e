/*
 * Click handler that reports the chosen set's crateItem id through onOpenSet.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

internal class OpenSetAction(
    private val onOpenSet: (String) -> Unit,
    private val other: CatalogueSetItem,
) : () -> Unit {
    override fun invoke() {
        onOpenSet(other.crateItem.id)
    }
}
