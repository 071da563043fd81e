/*
 * Outcome of the spotlight call: the item (null when the reply had no body) or the HTTP status.
 */
package com.example.beatmonkey.crystal.data

sealed class SpotlightFetchResult {
    data class Success(val item: SpotlightItem?) : SpotlightFetchResult()
    data class HttpError(val code: Int) : SpotlightFetchResult()
}
