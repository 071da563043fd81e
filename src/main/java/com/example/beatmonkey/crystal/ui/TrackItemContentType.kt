/*
 * Gives a lazy list its per-index content type for tracks.
 */
package com.example.beatmonkey.crystal.ui

private class TrackItemContentType(
    private val items: List<TracklistTrack>
) : (Int) -> Any? {
    // Every item shares the default (null) content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An index outside the list throws IndexOutOfBoundsException before null is returned.
        items[index]
        return null
    }
}
