/*
 * Lists the dig-mode crate filters; only Festival carries data, the festival name to filter on.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/** Dig-mode crate filter. */
internal sealed interface DigCrateFilter {
    data object NewIn : DigCrateFilter

    /** Sleeves filed under one festival. */
    data class Festival(val name: String) : DigCrateFilter

    /** Sleeves with no festival on file. */
    data object Unsorted : DigCrateFilter
}
