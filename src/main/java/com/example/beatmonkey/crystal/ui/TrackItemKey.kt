/*
 * Turns an index-and-track key function into an index-only key lookup over the list.
 */
package com.example.beatmonkey.crystal.ui

private class TrackItemKey(
    private val key: (Int, TracklistTrack) -> Any,
    private val items: List<TracklistTrack>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
