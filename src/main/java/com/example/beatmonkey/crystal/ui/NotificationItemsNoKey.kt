/*
 * A stateless singleton function, so every list that uses it shares one instance.
 */
package com.example.beatmonkey.crystal.ui

// Default content type: every item maps to null
object NotificationItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
