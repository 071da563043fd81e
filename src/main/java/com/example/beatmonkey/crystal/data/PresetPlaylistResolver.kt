/*
 * Turns a user's preset mode, favorites and blacklist into an ordered list of .milk preset names,
 * and then into absolute paths under filesDir/presets. A single process-wide instance lazily scans
 * assets, or downloaded files when assets hold none, and reads a top-picks list once, keeping both
 * for its lifetime. Reading topPicks may also force the allPresets scan. resolvePlaylistPaths
 * builds on resolvePlaylist.
 */
package com.example.beatmonkey.crystal.data

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Resolves user preset preferences into an effective playlist of .milk file paths.
 * 
 * Playlist resolution formula:
 * - TOP_PICKS: topPicks ∪ favorites − blacklist
 * - ALL: allPresets − blacklist
 * 
 * This resolver caches the list of available presets from assets or filesDir.
 */
class PresetPlaylistResolver(private val context: Context) {

    companion object {
        private const val TAG = "PresetResolver"

        @Volatile
        private var instance: PresetPlaylistResolver? = null

        fun getInstance(context: Context): PresetPlaylistResolver {
            // Double-checked locking: the second null check inside synchronized stops two racing
            // threads from each creating an instance. Only the first caller's context is used, and
            // it is stored as applicationContext.
            return instance ?: synchronized(this) {
                instance ?: PresetPlaylistResolver(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    // Cached list of all available .milk files (filename only, no path)
    val allPresets: List<String> by lazy {
        // Computed once on first read, so presets added to filesDir/presets later are not seen by
        // this instance.
        loadAllPresets()
    }

    // Cached list of top picks (filename only)
    val topPicks: List<String> by lazy {
        loadTopPicks()
    }

    /**
     * Load .milk files from assets/presets, or from filesDir/presets when assets have none.
     */
    private fun loadAllPresets(): List<String> {
        return try {
            // From assets
            var presets = context.assets.list("presets")?.filter {
                it.endsWith(".milk")
            }?.sorted() ?: emptyList()

            // From filesDir (downloaded)
            if (presets.isEmpty()) {
                // listFiles returns null when the directory is missing, which becomes an empty
                // list.
                presets = File(context.filesDir, "presets").listFiles { _, name ->
                    name.endsWith(".milk")
                }?.map { it.name }?.sorted() ?: emptyList()
            }
            presets
        } catch (e: Exception) {
            Log.e(TAG, "Error listing presets: ${e.message}")
            emptyList()
        }
    }

    /**
     * Load top_picks.txt from the assets root, or from the assets/presets directory.
     */
    private fun loadTopPicks(): List<String> {
        val picks = mutableListOf<String>()
        try {
            val inputStream = try {
                context.assets.open("top_picks.txt")
            } catch (e: Exception) {
                // If neither location opens, this exception reaches the outer catch.
                context.assets.open("presets/top_picks.txt")
            }
            inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    val trimmed = line.trim()
                    // File order is kept and duplicate lines are added again.
                    if (trimmed.isNotEmpty() && trimmed.endsWith(".milk")) {
                        picks.add(trimmed)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading top_picks.txt: ${e.message}")
            // Fall back to the first 100 presets if top_picks can't be read
            return allPresets.take(100)
        }
        // An empty file falls back like a read error, taking the first 100 names of the sorted
        // allPresets.
        return picks.ifEmpty { allPresets.take(100) }
    }

    /**
     * Resolve the effective playlist based on user preferences.
     * Returns list of filenames (not full paths).
     *
     * @param state Current user preset state
     * @return List of preset filenames for the playlist
     */
    fun resolvePlaylist(state: UserPresetState): List<String> {
        return when (state.mode) {
            PresetMode.TOP_PICKS -> {
                // topPicks ∪ favorites − blacklist
                val result = LinkedHashSet<String>()
                result.addAll(topPicks)
                result.addAll(state.favorites)

                // Remove blacklisted, then keep only presets we actually have
                result.filter { it !in state.blacklist && it in allPresets }
            }
            PresetMode.ALL -> {
                // all − blacklist
                allPresets.filter { it !in state.blacklist }
            }
        }
    }

    /**
     * Resolve playlist and return as full file paths in filesDir.
     *
     * @param state Current user preset state
     * @return List of absolute file paths
     */
    fun resolvePlaylistPaths(state: UserPresetState): List<String> {
        val presetNames = resolvePlaylist(state)
        val presetsDir = File(context.filesDir, "presets")
        // Every name maps into filesDir/presets, whichever source allPresets was listed from.
        return presetNames.map { File(presetsDir, it).absolutePath }
    }
}
