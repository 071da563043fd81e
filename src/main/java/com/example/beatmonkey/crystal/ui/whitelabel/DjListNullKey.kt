/*
 * Returns null for every item, so all DJ rows share one content type.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/** Default content type for DJ rows: none. */
object DjListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
