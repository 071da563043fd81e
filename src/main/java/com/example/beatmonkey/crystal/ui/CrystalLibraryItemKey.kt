/*
 * Turns a per-DJ key function into an index-based one by looking up items[index] before calling
 * it.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.DJSummary

class CrystalLibraryItemKey(private val key: (DJSummary) -> Any, private val items: List<DJSummary>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val dj = items[index]
        return key(dj)
    }
}
