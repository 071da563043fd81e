/*
 * Maps a list index to the content type that the given function yields for that set item, which
 * may be null.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

class SetListContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
