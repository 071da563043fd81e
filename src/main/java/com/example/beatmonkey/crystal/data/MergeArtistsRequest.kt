package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

// --- Merge Artists Models ---

data class MergeArtistsRequest(
    @SerializedName("source_ids") val sourceIds: List<String> = emptyList(),
    @SerializedName("target_id") val targetId: String,
    @SerializedName("target_name") val targetName: String? = null,
    @SerializedName("source_names") val sourceNames: List<String>? = null
)
