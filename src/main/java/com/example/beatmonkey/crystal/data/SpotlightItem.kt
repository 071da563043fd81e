/*
 * The backend's spotlight pick: what it points at (targetType such as a set or a DJ, and its id)
 * and a display title. Missing fields read as empty strings.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class SpotlightItem(
    @SerializedName("target_type") val targetType: String = "",
    @SerializedName("target_id") val targetId: String = "",
    val title: String = ""
)
