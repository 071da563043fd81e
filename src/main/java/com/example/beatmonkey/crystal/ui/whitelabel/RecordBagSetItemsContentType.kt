/*
 * Gives a lazy list the content type for an index by applying contentType to the set there.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

internal class RecordBagSetItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<LivesetItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
