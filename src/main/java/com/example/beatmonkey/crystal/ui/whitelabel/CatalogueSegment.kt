/*
 * The three catalogue views a launch request can select, with SETS as the default.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class CatalogueSegment { SETS, DJS, FESTIVALS }
