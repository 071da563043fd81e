/*
 * Set filters a catalogue launch can preselect, with ALL as the request default.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class CatalogueSetFilter {
  ALL, UNPLAYED, UNDER_1H, ONE_TO_TWO_H, OVER_2H, OFFLINE, IN_BAG, NO_EVENT,
}
