/*
 * Returns null for every item, so all set rows share one content type.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/** Default content type for set rows: none. */
object SetListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
