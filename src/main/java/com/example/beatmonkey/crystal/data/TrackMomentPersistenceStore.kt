/*
 * Reads and writes the whole stored moment state as one JSON string.
 */
package com.example.beatmonkey.crystal.data

interface TrackMomentPersistenceStore {
    fun readJson(): String?
    fun writeJson(json: String)
}
