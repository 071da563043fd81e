/*
 * Click handler for one set that toggles play and pause when the set is the current one, and
 * otherwise asks to play that set with a null start position.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

internal class PlayOrToggleAction(
    private val isCurrent: Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val onPlayFromPosition: (LivesetItem, Long?) -> Unit,
    private val set: LivesetItem
) : () -> Unit {
    override fun invoke() {
        if (isCurrent) {
            onTogglePlayPause()
        } else {
            onPlayFromPosition(set, null)
        }
    }
}
