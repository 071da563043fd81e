/*
 * The three display extents of the booth tracklist panel.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class BoothTracklistState { CLOSED, HALF, FULL }
