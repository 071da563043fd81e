/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

class ResumeCardItemKeyLookup(
    private val key: (ResumeCardItem) -> Any,
    private val items: List<ResumeCardItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
