package com.example.beatmonkey.crystal.data

// --- Merge Artists Models ---

data class MergeArtistsRequest(
    val source_ids: List<String> = emptyList(),
    val target_id: String,
    val target_name: String? = null,
    val source_names: List<String>? = null
)
