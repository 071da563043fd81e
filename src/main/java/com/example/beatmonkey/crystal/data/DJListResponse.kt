/*
 * Wraps the list of DJ summaries returned for a DJ listing.
 */
package com.example.beatmonkey.crystal.data

data class DJListResponse(
    val djs: List<DJSummary>
)
