/*
 * Selects which subset of booth tracklist entries is shown.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class BoothTracklistFilter { ALL, IDS, CUES }
