/*
 * Supplies a key function that ignores its argument and always returns null.
 */
package com.example.beatmonkey.crystal.ui

private object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
