/*
 * Wraps an immutable WhiteLabelBackStacks value in Compose state, so each navigation call replaces
 * the whole value and readers recompose. Reads go through state. Each mutator derives a new value
 * from the current one and writes it back.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Holds immutable back-stack state in a [MutableState].
 */
class WhiteLabelNavController(
    initialState: WhiteLabelBackStacks = WhiteLabelBackStacks(),
) {
    private val backStacks = mutableStateOf(initialState)

    val state: WhiteLabelBackStacks get() = backStacks.value

    private fun setState(value: WhiteLabelBackStacks) {
        backStacks.value = value
    }

    val selectedTab: WhiteLabelTab get() = state.selectedTab
    val currentRoute: WlRoute get() = state.currentRoute
    val canPop: Boolean get() = state.canPop

    fun selectTab(tab: WhiteLabelTab) = setState(state.selectTab(tab))
    fun selectTabToRoot(tab: WhiteLabelTab) = setState(state.selectTabToRoot(tab))
    fun push(route: WlRoute) = setState(state.push(route))

    /** @return true when a pop was applied */
    fun pop(): Boolean {
        // Returns false and leaves state untouched when no pop is possible.
        if (!state.canPop) return false
        setState(state.pop())
        return true
    }
}
