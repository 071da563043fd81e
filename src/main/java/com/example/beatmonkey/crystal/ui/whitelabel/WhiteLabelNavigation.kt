/*
 * Saves and restores the tab back stacks as a flat string list, so they survive configuration
 * changes through rememberSaveable. Routes are encoded to short tokens and decoded back. The list
 * holds the selected tab index, then, for each tab in enum order, a size followed by that many
 * tokens. Save and restore both walk WhiteLabelTab.entries, so the enum's order fixes the layout.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable

val WhiteLabelNavControllerSaver: Saver<WhiteLabelNavController, ArrayList<String>> = Saver(
    save = { controller -> controller.state.toBundleList() },
    restore = { saved ->
        WhiteLabelNavController(restoreBackStacksFromBundleList(saved))
    },
)

/**
 * Keeps tab stacks across recomposition and configuration changes.
 */
@Composable
internal fun rememberWhiteLabelNavController(): WhiteLabelNavController =
    rememberSaveable(saver = WhiteLabelNavControllerSaver) {
        WhiteLabelNavController()
    }

fun serializeRoute(route: WlRoute): String = when (route) {
    WlRoute.DigRoot -> "dig"
    WlRoute.CatalogueRoot -> "catalogue"
    WlRoute.RecordBagRoot -> "record_bag"
    WlRoute.StudioRoot -> "studio"
    is WlRoute.DjDetail -> "dj:${route.djName}"
    is WlRoute.SetDetail -> "set:${route.albumId}"
    WlRoute.Admin -> "admin"
    WlRoute.BugReport -> "bug_report"
}

fun deserializeRoute(encoded: String): WlRoute? = when {
    encoded == "dig" -> WlRoute.DigRoot
    encoded == "catalogue" -> WlRoute.CatalogueRoot
    encoded == "record_bag" -> WlRoute.RecordBagRoot
    encoded == "studio" -> WlRoute.StudioRoot
    encoded.startsWith("dj:") -> WlRoute.DjDetail(encoded.removePrefix("dj:"))
    // A set token with a blank id decodes to null. A dj token keeps whatever follows the prefix,
    // an empty name included.
    encoded.startsWith("set:") -> encoded.removePrefix("set:")
        .takeIf { it.isNotBlank() }
        ?.let(WlRoute::SetDetail)
    encoded == "admin" -> WlRoute.Admin
    encoded == "bug_report" -> WlRoute.BugReport
    else -> null
}

fun WhiteLabelBackStacks.toBundleList(): ArrayList<String> {
    val out = ArrayList<String>()
    out.add(selectedTab.index.toString())
    for (tab in WhiteLabelTab.entries) {
        val stack = stackFor(tab)
        out.add(stack.size.toString())
        stack.forEach { route -> out.add(serializeRoute(route)) }
    }
    return out
}

fun restoreBackStacksFromBundleList(saved: List<String>): WhiteLabelBackStacks {
    if (saved.isEmpty()) return WhiteLabelBackStacks()

    var idx = 0
    val selectedIndex = saved.getOrNull(idx++)?.toIntOrNull() ?: 0
    val selectedTab = WhiteLabelTab.fromIndex(selectedIndex)

    val stacks = buildMap {
        for (tab in WhiteLabelTab.entries) {
            val size = saved.getOrNull(idx++)?.toIntOrNull() ?: 0
            val entries = buildList {
                repeat(size) {
                    // A token that fails to decode is skipped, but idx still advances, which keeps
                    // later tabs aligned. For example, ["1","2","dig","bogus",...] selects
                    // CATALOGUE and gives DIG a stack of just DigRoot.
                    saved.getOrNull(idx++)?.let(::deserializeRoute)?.let(::add)
                }
            }
            // An empty or missing stack falls back to the tab's root route, so no tab is left
            // without a route.
            put(tab, entries.ifEmpty { listOf(tab.rootRoute()) })
        }
    }
    return WhiteLabelBackStacks(selectedTab, stacks)
}
