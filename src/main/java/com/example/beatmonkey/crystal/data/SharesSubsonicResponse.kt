/*
 * Inner shares response: a status plus shares or an error, either possibly null.
 */
package com.example.beatmonkey.crystal.data

data class SharesSubsonicResponse(
    val status: String,
    val shares: SharesList?,
    val error: SubsonicError?
)
