/*
 * Plain value holder for a cue card built around a PinItem; only label may be null.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.PinItem

data class SetCueCardModel(
    val pin: PinItem,
    val index: Int,
    val letter: Char,
    val colorIndex: Int,
    val momentSec: Float,
    val playStartMs: Long,
    val label: String?,
    val contextTitle: String,
    val trackNames: String,
)
