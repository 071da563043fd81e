/*
 * A function that takes any item and always returns null.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

object DigDjRowNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
