/*
 * Turns a lazy-list index into a content type by passing that cue card to contentType.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

internal class RecordBagCueCardItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<RecordBagCueCardModel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
