/*
 * Click callback that flips whether this row's index is in the followed-index set held in Compose
 * state, then shows a short confirmation toast.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.R

/**
 * Тоггл `row.index` в наборе отслеживаемых ID + тост.
 */
internal class ToggleFollowAction(
    private val row: SetTrackRowModel,
    private val context: Context,
    private val followedIdIndexesState: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // A copy is changed and then assigned back, so the state receives a new set object. add
        // returns false when the index is already present, and in that case the index is removed
        // instead. For example, {2, 5} with index 5 becomes {2}.
        val next = followedIdIndexesState.value.toMutableSet()
        val nowFollowed = next.add(row.index)
        if (!nowFollowed) next.remove(row.index)
        followedIdIndexesState.value = next
        Toast.makeText(
            context,
            context.getString(if (nowFollowed) R.string.wl_set_tl_id_follow_toast else R.string.wl_set_tl_id_unfollow_toast),
            Toast.LENGTH_SHORT
        ).show()
    }
}
