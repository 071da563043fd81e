/*
 * Binds a set to a favorite-toggle callback, giving a no-argument handler that passes the whole
 * set.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

internal class ToggleFavoriteAction(
    private val onToggleFavorite: (LivesetItem) -> Unit,
    private val set: LivesetItem
) : () -> Unit {
    override fun invoke() = onToggleFavorite(set)
}
