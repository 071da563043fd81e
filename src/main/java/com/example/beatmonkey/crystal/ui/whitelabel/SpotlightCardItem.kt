/*
 * Renders a spotlight card as one lazy-list item and turns a click on it into one of three
 * actions, chosen by the spotlight's target type. The actions are opening a DJ page through
 * onDjClick, moving the crate to a festival filter through jumpToCrateWithFilter, or resuming or
 * starting playback. jumpToCrateWithFilter receives the shared activeFilter and surpriseSeed
 * holders so it can update the crate. An 18 dp spacer always comes before the card.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.SpotlightItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.theme.WL
import kotlinx.coroutines.CoroutineScope

/**
 * Works as the content lambda of a lazy-list item; the itemScope argument is never read.
 */
internal class SpotlightCardItem(
    private val spotlight: SpotlightItem,
    private val onDjClick: (String) -> Unit,
    private val scope: CoroutineScope,
    private val resumeItems: List<ResumeCardItem>,
    private val listState: LazyListState,
    private val currentPlayingSet: LivesetItem?,
    private val isPlaying: Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val onExpandPlayer: () -> Unit,
    private val viewModel: LivesetViewModel,
    private val activeFilter: MutableState<DigCrateFilter>,
    private val surpriseSeed: MutableIntState
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Spacer(modifier = Modifier.height(18.dp))
        // The lambda reads the constructor values only when clicked, and the card gets the same
        // lambda instance until one of the listed keys changes.
        val onSpotlightClick = remember(
            spotlight,
            onDjClick,
            scope,
            resumeItems,
            listState,
            currentPlayingSet,
            isPlaying,
            onTogglePlayPause,
            onExpandPlayer,
            viewModel
        ) {
            {
                // A null target type becomes empty, which matches no case below and so falls to
                // the else branch.
                val rawTargetType = spotlight.targetType.orEmpty()
                // Falls back to the title when the spotlight has no target id.
                val targetId = spotlight.targetId.orEmpty().ifBlank { spotlight.title.orEmpty() }
                // Matching ignores case and edge whitespace: a raw type of " festival" becomes "
                // FESTIVAL" and then "FESTIVAL".
                when (rawTargetType.uppercase().trim()) {
                    "DJ" -> {
                        // DJ, ARTIST and the else branch act the same way, and none of them does
                        // anything when targetId is blank.
                        if (targetId.isNotBlank()) onDjClick(targetId)
                    }
                    "ARTIST" -> {
                        if (targetId.isNotBlank()) onDjClick(targetId)
                    }
                    "FESTIVAL" -> {
                        // A name found by matchKnownFestivalOrNull replaces the raw id; otherwise
                        // the raw id is used unchanged as the festival filter.
                        val matched = matchKnownFestivalOrNull(targetId) ?: targetId
                        if (matched.isNotBlank()) jumpToCrateWithFilter(
                            scope = scope,
                            activeFilter = activeFilter,
                            surpriseSeed = surpriseSeed,
                            resumeItems = resumeItems,
                            listState = listState,
                            filter = DigCrateFilter.Festival(matched)
                        )
                    }
                    "SONG", "ALBUM", "TRACK", "LIVESET" -> {
                        if (targetId.isNotBlank()) {
                            // The current set counts as the target if its id equals targetId
                            // exactly, or if its title or festival name equals it ignoring case,
                            // so a title "Sunrise Set" matches "sunrise set"; with nothing playing
                            // this is false.
                            val matchesPlayer = currentPlayingSet?.let {
                                it.id == targetId || it.title.equals(targetId, ignoreCase = true) ||
                                    it.festivalName.equals(targetId, ignoreCase = true)
                            } == true
                            if (matchesPlayer) {
                                // Play is toggled only when paused, so a click never pauses a set
                                // that is already playing; the player is then always expanded.
                                if (!isPlaying) onTogglePlayPause()
                                onExpandPlayer()
                            } else {
                                // A target that doesn't match the current set is passed to
                                // playAlbum with autoPlay on, even if it is a song or track.
                                viewModel.playAlbum(targetId, openPlayer = true)
                            }
                        }
                    }
                    else -> {
                        // Unknown, empty and null target types are handled like DJ targets.
                        if (targetId.isNotBlank()) onDjClick(targetId)
                    }
                }
            }
        }
        WhiteLabelSpotlightCard(
            spotlight = spotlight,
            onClick = onSpotlightClick,
            modifier = Modifier.padding(horizontal = WL.screenPadding)
        )
    }
}
