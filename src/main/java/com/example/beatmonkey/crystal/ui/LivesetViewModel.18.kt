/*
 * Defines an application-scoped view model's nested value types for requesting playback of liveset
 * items and for transport control actions.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import java.util.UUID

class LivesetViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Because startEventId gets a new random UUID each time it is defaulted, two otherwise
     * identical requests compare unequal.
     */
    data class PendingPlayRequest(
        val item: LivesetItem,
        val startPositionMs: Long? = null,
        val openPlayer: Boolean = true,
        val queue: List<LivesetItem>? = null,
        val source: String = "set",
        val momentSnapshot: TrackMomentSnapshot? = null,
        val startEventId: String = UUID.randomUUID().toString()
    )

    /**
     * Being sealed, a when over these three stateless objects can be exhaustive without an else
     * branch.
     */
    sealed interface PlaybackAction {
        data object TogglePlayPause : PlaybackAction
        data object SkipToPrevious : PlaybackAction
        data object SkipToNext : PlaybackAction
    }

}
