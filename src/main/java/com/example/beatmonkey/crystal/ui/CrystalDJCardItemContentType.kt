/*
 * Wraps a per-item content-type function so a lazy list can query types by index; an out-of-range
 * index throws.
 */
package com.example.beatmonkey.crystal.ui

// Maps a list index to the content type of the item at that index
class CrystalDJCardItemContentType(val contentType: Function1<String, Any?>, val items: List<String>) : Function1<Int, Any?>{
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
