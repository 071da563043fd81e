package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

/** Toast content offering to resume a set on startup. */
data class StartupResumeToastModel(
    val set: LivesetItem,
    val djLabel: String,
    val positionMs: Long,
    val formattedTime: String,
)
