/*
 * Ignores its argument and returns null for every item.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

// Default content type for list items: none.
object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
