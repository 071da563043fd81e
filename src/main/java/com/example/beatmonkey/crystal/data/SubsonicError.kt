/*
 * The error element of a failed Subsonic reply: numeric code (70 = not found) and message.
 */
package com.example.beatmonkey.crystal.data

data class SubsonicError(
    val code: Int,
    val message: String?
)
