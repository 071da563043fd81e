/*
 * Turns a per-item content-type function into a lookup by index; an index out of range throws.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

class ItemTypeLookup(
    private val contentType: (ResumeCardItem) -> Any?,
    private val items: List<ResumeCardItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
