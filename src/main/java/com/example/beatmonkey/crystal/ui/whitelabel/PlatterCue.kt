package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.ui.graphics.Color

/** A cue tick: absolute second in the recording and its color. */
data class PlatterCue(val momentSec: Double, val color: Color)
