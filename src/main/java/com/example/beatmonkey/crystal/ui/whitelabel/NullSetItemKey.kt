/*
 * Returns null whatever item it receives, so no item gets a key.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

object NullSetItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
