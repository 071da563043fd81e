/*
 * List-row handler that toggles play and pause when its set is the current one, and otherwise
 * requests playback of that set with a null position. Which branch runs is fixed by isCurrent when
 * the handler is built.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

internal class PlayOrToggleListAction(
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
