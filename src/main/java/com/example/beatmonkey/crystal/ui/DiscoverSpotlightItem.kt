/*
 * Builds the click handler for the discover list's spotlight card and hands it, with the
 * spotlight, to DynamicSpotlightCard. On a click the handler clears focus, normalizes the
 * spotlight's target type and dispatches on it. Song, track, liveset and album targets either call
 * the play toggle or start playAlbum. Festival targets toggle the shared selected-festival state,
 * and every other type opens a DJ. Playback and selection values are read from their State holders
 * at click time, not when the lambda is built.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.SpotlightItem
import java.util.Locale

// Spotlight card item of the discover list
internal class DiscoverSpotlightItem(
    val activeSpotlight: SpotlightItem,
    val focusManager: FocusManager,
    val onDjClick: (String) -> Unit,
    val currentPlayingSet: State<LivesetItem?>,
    val isPlaying: State<Boolean>,
    val onTogglePlayPause: () -> Unit,
    val viewModel: LivesetViewModel,
    val festivalGroups: State<List<FestivalGroup>>,
    val selectedFestivalName: MutableState<String?>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The lambda is rebuilt only when one of these keys changes, while State values are read
        // through .value on each click.
        val onSpotlightClick: (SpotlightItem) -> Unit = remember(
            focusManager, onDjClick, currentPlayingSet, isPlaying,
            onTogglePlayPause, viewModel, festivalGroups
        ) {
            { spotlight ->
                focusManager.clearFocus()
                // Example: a target type of " liveset " becomes " LIVESET ", then "LIVESET" after
                // trimming.
                val type = spotlight.targetType.uppercase(Locale.ROOT).trim()
                // Falls back to the title when no target id is set
                val target = spotlight.targetId.ifBlank { spotlight.title }
                when (type) {
                    "SONG", "TRACK", "LIVESET" -> {
                        if (target.isNotBlank()) {
                            // The toggle is called only when the set with this exact id is
                            // playing; a paused match or a different set goes to playAlbum.
                            if (currentPlayingSet.value?.id == target && isPlaying.value) {
                                onTogglePlayPause()
                            } else {
                                viewModel.playAlbum(target)
                            }
                        }
                    }
                    "ALBUM" -> {
                        if (target.isNotBlank()) {
                            val current = currentPlayingSet.value
                            // A playing set counts as this album when its festival name, title or
                            // id equals the target exactly, with case mattering.
                            if (current != null &&
                                (current.festivalName == target || current.title == target || current.id == target) &&
                                isPlaying.value
                            ) {
                                onTogglePlayPause()
                            } else {
                                viewModel.playAlbum(target)
                            }
                        }
                    }
                    "FESTIVAL" -> {
                        // Finds the first group in list order whose name, or any album id or name,
                        // equals the target, ignoring case.
                        val group = festivalGroups.value.firstOrNull { group ->
                            group.name.equals(target, ignoreCase = true) ||
                                group.albums.any { album ->
                                    album.id.equals(target, ignoreCase = true) ||
                                        album.name.equals(target, ignoreCase = true)
                                }
                        }
                        // Example: a target "dgtl" matching a group named "DGTL" stores "DGTL",
                        // and a second click sets the selection to null; with no match, the raw
                        // target is stored.
                        val festivalName = group?.name ?: target
                        // Selecting the already selected festival clears the selection
                        selectedFestivalName.value =
                            if (selectedFestivalName.value != festivalName) festivalName else null
                    }
                    // DJ, ARTIST and unknown types open the DJ
                    else -> {
                        // Like the playback branches, this one skips blank targets; only FESTIVAL
                        // acts on a blank one.
                        if (target.isNotBlank()) {
                            onDjClick(target)
                        }
                    }
                }
            }
        }
        // The card gets the remembered handler, so it stays the same instance across
        // recompositions until a key changes.
        DynamicSpotlightCard(activeSpotlight, onSpotlightClick)
    }
}
