/*
 * Adapts a per-item content-type function to list indices by reading items[index]; an index out of
 * range throws.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
