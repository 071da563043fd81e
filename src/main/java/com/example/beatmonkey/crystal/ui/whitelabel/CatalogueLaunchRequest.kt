/*
 * Describes how to open the catalogue; since every field has a default, an empty request shows all
 * sets.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

data class CatalogueLaunchRequest(
  val id: Long = 0L,
  val segment: CatalogueSegment = CatalogueSegment.SETS,
  val setFilter: CatalogueSetFilter = CatalogueSetFilter.ALL,
  val festivalFilter: String? = null,
  val focusSearch: Boolean = false,
)
