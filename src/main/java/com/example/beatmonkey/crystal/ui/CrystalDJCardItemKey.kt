/*
 * Lets a lazy list ask for keys by position by wrapping a per-item key function.
 */
package com.example.beatmonkey.crystal.ui

// Maps a list index to the key of the item at that index
class CrystalDJCardItemKey(val key: Function1<String, Any>, val items: List<String>) : Function1<Int, Any?>{
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
