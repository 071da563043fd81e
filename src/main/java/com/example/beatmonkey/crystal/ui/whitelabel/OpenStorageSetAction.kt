/*
 * Binds a stored set to an open callback, and invoking it passes only the set's id.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

internal class OpenStorageSetAction(
    private val onOpenSet: (String) -> Unit,
    private val set: LivesetItem
) : () -> Unit {
    override fun invoke() = onOpenSet(set.id)
}
