/*
 * Renders the on-the-turntable section and passes it two callbacks for resume cards. Both
 * callbacks branch on isActiveSet: the set already active is toggled, and any other set is started
 * from its saved positionMs. Only the first callback then expands the player.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel

internal class OnTheTurntableItem(
    val resumeItems: List<ResumeCardItem>,
    private val viewModel: LivesetViewModel,
    private val onTogglePlayPause: () -> Unit,
    private val onExpandPlayer: () -> Unit,
    private val onPlayLiveset: (LivesetItem, Long) -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        OnTheTurntableSection(resumeItems, viewModel,
        {
            if (it.isActiveSet) {
                // Active set: resume if paused, then ensure player is expanded
                if (!it.isPlaying) onTogglePlayPause()
                onExpandPlayer()
            } else {
                // Different set: start playback from saved position, then expand
                onPlayLiveset(it.set, it.positionMs)
                onExpandPlayer()
            }
        },
        {
            // For the active set this toggles in either direction, so it can pause playback;
            // unlike the first callback it never expands the player.
            if (it.isActiveSet) {onTogglePlayPause()}
            else { onPlayLiveset(it.set, it.positionMs)}
        }
        )
    }
}
