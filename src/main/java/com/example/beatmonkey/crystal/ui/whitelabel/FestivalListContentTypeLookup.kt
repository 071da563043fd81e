/*
 * Maps a list index to the content type that the given function yields for that festival item,
 * possibly null.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

class FestivalListContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
