/*
 * Looks up the set at an index and applies the per-item key, and an index outside the list throws.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

class SetItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<LivesetItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
