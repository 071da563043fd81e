/*
 * Maps a list index to the content type that the given function returns for the item at that index
 * in items.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.NotificationItem

class NotificationItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<NotificationItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
