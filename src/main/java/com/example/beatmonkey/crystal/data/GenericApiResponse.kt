/*
 * Minimal API reply carrying a nullable success flag and an optional id.
 */
package com.example.beatmonkey.crystal.data

data class GenericApiResponse(
    val success: Boolean? = false,
    val id: Int? = null
)
