/*
 * Turns a list index into the key of that DJ item; an index outside items throws.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

class DjListKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
