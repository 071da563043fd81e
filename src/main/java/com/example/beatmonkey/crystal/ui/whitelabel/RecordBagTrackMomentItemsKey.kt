/*
 * Adapts a per-item key function to index form by looking up the moment at that index first.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.TrackMomentSnapshot

private class RecordBagTrackMomentItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<TrackMomentSnapshot>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
