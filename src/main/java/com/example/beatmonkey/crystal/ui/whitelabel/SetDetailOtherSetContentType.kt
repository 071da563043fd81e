/*
 * Bridges an item-level content-type selector to index-based lookup; an out-of-range index throws
 * IndexOutOfBoundsException from the list.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

// Maps a lazy-list index to the content type of the item at that index.
internal class SetDetailOtherSetContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
