/*
 * Key selector that returns null for every item.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

public object NoKeyFunction : (Any?) -> Any? {
  override fun invoke(item: Any?): Nothing? = null
}
