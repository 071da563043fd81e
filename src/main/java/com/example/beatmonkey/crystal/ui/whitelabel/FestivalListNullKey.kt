/*
 * Returns null for every item, so all festival rows share one content type.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/** Default content type for festival rows: none. */
object FestivalListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
