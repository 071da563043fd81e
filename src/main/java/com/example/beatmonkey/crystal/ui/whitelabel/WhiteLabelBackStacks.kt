/*
 * Keeps one navigation stack per tab, plus the selected tab, as an immutable value. Every
 * operation returns a new copy, or the same instance when nothing changes. Push and pop act only
 * on the selected tab's stack, and a missing or empty stack reads as the tab's root route.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/**
 * Je ein Back-Stack pro Tab. Reine Logik/State, jede Änderung liefert eine neue Instanz.
 */
data class WhiteLabelBackStacks(
    val selectedTab: WhiteLabelTab = WhiteLabelTab.DIG,
    val stacks: Map<WhiteLabelTab, List<WlRoute>> =
        WhiteLabelTab.entries.associateWith { listOf(it.rootRoute()) },
) {
    val activeStack: List<WlRoute>
        get() = stacks[selectedTab] ?: listOf(selectedTab.rootRoute())
    val currentRoute: WlRoute
        get() = activeStack.lastOrNull() ?: selectedTab.rootRoute()
    val canPop: Boolean
        get() = activeStack.size > 1

    // Selecting the tab that is already selected resets it to its root; switching to another tab
    // keeps that tab's stack.
    fun selectTab(tab: WhiteLabelTab): WhiteLabelBackStacks = if (tab == selectedTab) {
        copy(stacks = stacks + (tab to listOf(tab.rootRoute())))
    } else {
        copy(selectedTab = tab)
    }

    /** Wählt den Tab und setzt seinen Stack auf die Wurzel zurück. */
    fun selectTabToRoot(tab: WhiteLabelTab): WhiteLabelBackStacks =
        copy(selectedTab = tab, stacks = stacks + (tab to listOf(tab.rootRoute())))

    fun push(route: WlRoute): WhiteLabelBackStacks {
        val current = activeStack
        // Only the top entry is compared, so the same route can still appear deeper in the stack.
        if (current.lastOrNull() == route) return this // kein doppelter Push derselben Route
        return copy(stacks = stacks + (selectedTab to (current + route)))
    }

    fun pop(): WhiteLabelBackStacks {
        val current = activeStack
        // The root entry is never removed.
        if (current.size <= 1) return this
        return copy(stacks = stacks + (selectedTab to current.dropLast(1)))
    }

    fun stackFor(tab: WhiteLabelTab): List<WlRoute> = stacks[tab] ?: listOf(tab.rootRoute())
}
