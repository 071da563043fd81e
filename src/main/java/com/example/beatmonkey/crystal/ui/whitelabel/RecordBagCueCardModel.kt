/*
 * Bundles what a record-bag cue card needs for one cue: its liveset, letter, colour index, start
 * second, texts and track spans.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

data class RecordBagCueCardModel(
    val pinId: Int,
    val set: LivesetItem,
    val letter: Char,
    val colorIndex: Int,
    val cueStartSec: Double,
    val label: String,
    val catNo: String,
    val contextLine: String,
    val trackSpans: List<WaveformTrackSpan>,
)
