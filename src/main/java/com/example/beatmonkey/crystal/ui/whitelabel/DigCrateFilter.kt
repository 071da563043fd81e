/*
 * Lists the dig-mode crate filters; only Festival carries data, the festival name to filter on.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/** Dig-mode crate filter. */
sealed interface DigCrateFilter {
    data object NewIn : DigCrateFilter

    /** Sleeves filed under one festival. */
    data class Festival(val name: String) : DigCrateFilter

    /** Sleeves with no festival on file. */
    data object Unsorted : DigCrateFilter

    /** No chip active: the whole crate. */
    data object All : DigCrateFilter

    /** The whole crate in an order shuffled by the surprise seed. */
    data object Surprise : DigCrateFilter
}

/** The catalogue view of this crate filter: a festival opens the sets filtered to it, unsorted the no-event sets. */
fun DigCrateFilter.toCatalogueLaunchRequest(): CatalogueLaunchRequest = when (this) {
    is DigCrateFilter.Festival -> CatalogueLaunchRequest(segment = CatalogueSegment.SETS, festivalFilter = name)
    DigCrateFilter.Unsorted -> CatalogueLaunchRequest(segment = CatalogueSegment.SETS, setFilter = CatalogueSetFilter.NO_EVENT)
    DigCrateFilter.NewIn, DigCrateFilter.All, DigCrateFilter.Surprise -> CatalogueLaunchRequest(segment = CatalogueSegment.SETS)
}
