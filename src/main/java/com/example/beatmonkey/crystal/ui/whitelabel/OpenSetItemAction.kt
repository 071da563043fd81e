/*
 * Wraps an open-set callback and one set, and invoking it passes only that set's id.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

internal class OpenSetItemAction(
    private val onOpenSet: (String) -> Unit,
    private val set: LivesetItem
) : () -> Unit {
    override fun invoke() = onOpenSet(set.id)
}
