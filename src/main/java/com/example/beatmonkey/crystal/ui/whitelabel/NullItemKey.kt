/*
 * Key function that returns null for every item it is given.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
