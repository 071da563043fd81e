/*
 * Fetches the set at an index and returns the per-item content type, which may be null.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.LivesetItem

class LivesetItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<LivesetItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
