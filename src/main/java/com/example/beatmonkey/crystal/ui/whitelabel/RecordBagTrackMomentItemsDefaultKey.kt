/*
 * Singleton whose Nothing? return type lets it fill any (Any?) -> Any? slot.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

// Default used when no per-item value is supplied: always null.
internal object RecordBagTrackMomentItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
