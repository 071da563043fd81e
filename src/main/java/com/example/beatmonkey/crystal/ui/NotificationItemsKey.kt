/*
 * Maps a list index to the key that the given function returns for the item there.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.NotificationItem

class NotificationItemsKey(
    private val key: (Any) -> Any,
    private val items: List<NotificationItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
