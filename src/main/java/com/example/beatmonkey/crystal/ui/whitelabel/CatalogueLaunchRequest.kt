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
) {
  /** The same request under another sequence number, so an identical request fires again. */
  fun copy(seq: Long): CatalogueLaunchRequest = copy(id = seq)

  constructor(
    requestId: Long,
    festivalName: String?,
    segment: CatalogueSegment = CatalogueSegment.SETS,
    setFilter: CatalogueSetFilter = CatalogueSetFilter.ALL,
    focusSearch: Boolean = false,
  ) : this(requestId, segment, setFilter, festivalName, focusSearch)
}
