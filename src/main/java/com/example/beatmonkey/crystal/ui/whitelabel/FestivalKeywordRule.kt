/*
 * Holds one rule from keyword to label and tests text against it, ignoring case, either as a plain
 * substring or as a whole word.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/** Maps a keyword found in text to a canonical festival label. */
internal data class FestivalKeywordRule(
    val keyword: String,
    val canonical: String,
    val wholeWord: Boolean = false,
) {
    /**
     * Built once per rule with the keyword escaped, so in whole-word mode "fest" matches "Fest 2"
     * but not "Festival".
     */
    val wordRegex: Regex? = if (wholeWord) {
        Regex("\\b${Regex.escape(keyword)}\\b", RegexOption.IGNORE_CASE)
    } else null

    /** True when [text] contains this rule's keyword (whole-word for rules with wholeWord=true). */
    fun matches(text: String): Boolean = when (wordRegex) {
        null -> text.contains(keyword, ignoreCase = true)
        else -> wordRegex.containsMatchIn(text)
    }
}
