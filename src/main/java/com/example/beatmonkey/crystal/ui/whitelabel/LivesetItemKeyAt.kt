/*
 * Turns a per-item key function into one based on position by looking up the item first.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

class LivesetItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<LivesetItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
