/*
 * Watches nested-scroll deltas before children consume them and flips a shared visibility flag
 * that any composable reading it reacts to.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Blendet die Nav beim Scrollen in die eine Richtung aus und in die andere wieder ein.
 * Verbraucht selbst keinen Scroll.
 */
class NavVisibilityScrollConnection(
    private val isNavVisible: MutableState<Boolean>,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // An 8 px dead zone ignores jitter: available.y of -12 hides, +12 shows, and -5 leaves the
        // flag as it was.
        if (available.y < -8f) isNavVisible.value = false
        else if (available.y > 8f) isNavVisible.value = true
        return Offset.Zero
    }
}
