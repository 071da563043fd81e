/*
 * Turns a list position into a key by indexing items and applying key.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/**
 * Adapts the user's key [key] function from an item-based function to
 * an index-based function from the position to the stable key for
 * that item in [items].
 */
class ItemKeyLookup(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * An index outside items throws from the list access, and key runs again on each lookup.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
