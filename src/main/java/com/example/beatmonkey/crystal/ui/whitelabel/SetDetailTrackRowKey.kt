/*
 * Bridges an item-level key selector to index-based lookup; an index outside items throws
 * IndexOutOfBoundsException.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

// Maps a lazy-list index to the key of the item at that index.
internal class SetDetailTrackRowKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
