/*
 * Marks a cue moment in seconds with a letter and a color index.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

data class WaveformCueMarker(val letter: Char, val momentSec: Float, val colorIndex: Int)
