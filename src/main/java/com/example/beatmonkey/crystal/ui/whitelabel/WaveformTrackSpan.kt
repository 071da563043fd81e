/*
 * Describes one track's time range, mix point and isId flag.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

data class WaveformTrackSpan(val trackNumber: Int, val startSec: Float, val endSec: Float, val mixSec: Float, val isId: Boolean)
