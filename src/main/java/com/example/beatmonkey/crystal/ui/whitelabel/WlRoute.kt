/*
 * A closed set of destinations that a when-expression can match exhaustively; the objects take no
 * arguments, and SetDetail and DjDetail each carry one string key.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

sealed interface WlRoute {
    data object CatalogueRoot : WlRoute
    data object DigRoot : WlRoute
    data object RecordBagRoot : WlRoute
    data object BugReport : WlRoute
    data object StudioRoot : WlRoute
    data object Admin : WlRoute
    data class SetDetail(val albumId: String) : WlRoute
    data class DjDetail(val djName: String) : WlRoute
}
