/*
 * Singleton fallback that ignores the item, and its Nothing? return fits any (Any?) -> Any? slot.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

// Default used when no per-item value is supplied: always null.
internal object RecordBagSetItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
