/*
 * Adapts a per-item key function to list indices by reading items[index]; an index out of range
 * throws.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
