/*
 * Turns a list position into a content type by indexing items and applying contentType.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/**
 * Adapts the user's content type function from an item-based function to
 * an index-based function from the position to the content type for
 * that item in [items].
 */
class ItemContentTypeLookup(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws from the list access, and a null result passes straight
     * through.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
