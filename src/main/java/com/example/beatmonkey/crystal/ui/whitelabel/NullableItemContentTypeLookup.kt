/*
 * Maps an index to its item's content type, which may be null.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

public class NullableItemContentTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
