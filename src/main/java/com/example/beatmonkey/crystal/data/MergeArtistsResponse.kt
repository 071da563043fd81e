/*
 * Carries a merge-artists result; missing fields default to failure with nothing merged.
 */
package com.example.beatmonkey.crystal.data

data class MergeArtistsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val target_id: String? = null,
    val target_name: String? = null,
    val merged_count: Int = 0
)
