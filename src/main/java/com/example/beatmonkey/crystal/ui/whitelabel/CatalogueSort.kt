/*
 * Three sort orders; the cycle order comes from the branches in next, not the declaration order.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/** The Sets screen's sort cycle; [next] advances and wraps around. */
enum class CatalogueSort {
    NEWEST,

    AZ,

    LONGEST,
    ;

    /**
     * Any new constant must get a branch here, or this expression-bodied when stops compiling.
     */
    fun next(): CatalogueSort = when (this) {
        NEWEST -> AZ
        AZ -> LONGEST
        LONGEST -> NEWEST
    }
}
