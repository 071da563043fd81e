package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.LivesetItem

/** Represents an area (stage) within a festival */
data class FestivalArea(
    val id: String,
    val name: String,
    val icon: String = "🎧",
    val sets: List<LivesetItem> = emptyList(),
)
