package com.example.beatmonkey.crystal.ui.whitelabel

/** One track's span on the platter waveform. */
data class PlatterTrack(
    val startSec: Double,
    val endSec: Double,
    val isId: Boolean,
)
