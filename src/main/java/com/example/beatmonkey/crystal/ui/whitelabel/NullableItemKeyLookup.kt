/*
 * Maps an index to its item's key. Out-of-range indices throw.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

public class NullableItemKeyLookup(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
