/*
 * A click handler that selects the festival filter named by festName and sets surpriseSeed to 0,
 * ending any surprise state.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FestivalSelect(
    val festName: String,
    private val activeFilter: MutableState<DigCrateFilter>,
    private val surpriseSeed: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        activeFilter.value = DigCrateFilter.Festival(festName)
        surpriseSeed.intValue = 0
    }
}
