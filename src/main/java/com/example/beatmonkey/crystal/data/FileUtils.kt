/*
 * File-name helpers for offline downloads.
 */
package com.example.beatmonkey.crystal.data

object FileUtils {
    /** Keeps letters, digits, '.', '_' and '-'; every other character becomes '_'. */
    fun normalizeFileName(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
}
