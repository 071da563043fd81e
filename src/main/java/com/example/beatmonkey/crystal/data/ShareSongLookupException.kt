/*
 * Lookup failure with an optional numeric code, which isDefinitiveMissingSong inspects.
 */
package com.example.beatmonkey.crystal.data

class ShareSongLookupException(
    val code: Int?,
    message: String,
) : Exception(message)
