/*
 * Ignores its argument and returns null for every item, including null.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

// Default content type: every item maps to null.
object SetDetailNullContentType: Function1<Any?, Void?> {
    override fun invoke(item: Any?): Nothing? = null
}
