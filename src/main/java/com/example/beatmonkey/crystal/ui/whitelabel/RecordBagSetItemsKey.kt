/*
 * Converts an index into a key by fetching the set at that position and passing it to key.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

internal class RecordBagSetItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<LivesetItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
