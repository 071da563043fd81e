/*
 * Item key function that returns null for every item, whatever its value.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

object ItemNullKey : (Any?) -> Any? {
    override fun invoke(itemValue: Any?): Any? = null
}
