/*
 * Adapts a per-DJ content-type function to take a list index, resolving the DJ from items before
 * calling it.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.DJSummary

class CrystalLibraryItemContentType(private val contentType: (DJSummary) -> Any, private val items: List<DJSummary>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val dj = items[index]
        return contentType(dj)
    }
}
