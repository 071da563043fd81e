/*
 * Turns an index into a content type by handing the moment at that position to contentType, and
 * out-of-range indexes throw.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.TrackMomentSnapshot

internal class RecordBagTrackMomentItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<TrackMomentSnapshot>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
