/*
 * Lists the bottom tabs with their saved index, label resource and root route.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.R

enum class WhiteLabelTab(
    val index: Int,
    val labelRes: Int,
) {
    DIG(0, R.string.wl_tab_dig),
    CATALOGUE(1, R.string.wl_tab_catalogue),
    RECORD_BAG(2, R.string.wl_tab_record_bag),
    STUDIO(3, R.string.wl_tab_studio),
    ;

    fun rootRoute(): WlRoute = when (this) {
        DIG -> WlRoute.DigRoot
        CATALOGUE -> WlRoute.CatalogueRoot
        RECORD_BAG -> WlRoute.RecordBagRoot
        STUDIO -> WlRoute.StudioRoot
    }

    companion object {
        /**
         * Looks up by position in entries, which matches index while the indices follow
         * declaration order. Out-of-range values give DIG.
         */
        fun fromIndex(index: Int): WhiteLabelTab =
            entries.getOrElse(index) { DIG }
    }
}
