/*
 * Keeps the user's preset mode, favorite presets and blacklisted presets in a Preferences
 * DataStore and exposes them as a flow of UserPresetState. Reads fill in defaults for missing
 * keys. Each write runs as one edit transaction. Adding a favorite or blacklisting a preset also
 * drops that name from the other set, so these writes never leave a name in both. getInstance
 * creates one shared instance from the application context.
 */
package com.example.beatmonkey.crystal.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PresetPreferencesRepository(
    private val context: Context
) {
    companion object {
        val FAVORITE_PRESETS_KEY = stringSetPreferencesKey("favorite_presets")
        val BLACKLISTED_PRESETS_KEY = stringSetPreferencesKey("blacklisted_presets")
        val PRESET_MODE_KEY = stringPreferencesKey("preset_mode")

        /**
         * Volatile makes the instance written inside the lock visible to threads that take the
         * unsynchronized fast path in getInstance.
         */
        @Volatile
        private var instance: PresetPreferencesRepository? = null

        /**
         * The second null check inside the lock ensures two racing callers both get the same
         * object. The application context keeps the singleton from holding on to a short-lived
         * Context.
         */
        fun getInstance(context: Context): PresetPreferencesRepository {
            return instance ?: synchronized(this) {
                instance ?: PresetPreferencesRepository(context.applicationContext)
                    .also { instance = it }
            }
        }
    }

    /**
     * Emits again on every DataStore change. A missing mode falls back to "TOP_PICKS" and is
     * passed through PresetMode.fromString. Missing sets become empty.
     */
    val presetStateFlow: Flow<UserPresetState> = context.presetDataStore.data
        .map { prefs ->
            val mode = prefs[PRESET_MODE_KEY] ?: "TOP_PICKS"
            val favorites = prefs[FAVORITE_PRESETS_KEY] ?: emptySet()
            val blacklisted = prefs[BLACKLISTED_PRESETS_KEY] ?: emptySet()
            UserPresetState(
                PresetMode.fromString(mode),
                favorites,
                blacklisted
            )
        }

    suspend fun toggleFavorite(presetName: String) {
        // Blank names are ignored and never stored.
        if (presetName.isBlank()) return
        context.presetDataStore.edit { prefs ->
            val current = prefs[FAVORITE_PRESETS_KEY]?.toMutableSet() ?: mutableSetOf()
            // Example: with favorites {A}, toggling A leaves {}. Toggling B gives {A, B} and also
            // removes B from the blacklist.
            if (current.contains(presetName)) {
                current.remove(presetName)
            } else {
                current.add(presetName)
                // Favoriting removes the preset from the blacklist
                val blacklisted = prefs[BLACKLISTED_PRESETS_KEY]?.toMutableSet() ?: mutableSetOf()
                // The blacklist is rewritten only when the name was actually in it.
                if (blacklisted.remove(presetName)) {
                    prefs[BLACKLISTED_PRESETS_KEY] = blacklisted
                }
            }
            prefs[FAVORITE_PRESETS_KEY] = current
        }
    }

    suspend fun blacklistPreset(presetName: String) {
        if (presetName.isBlank()) return
        context.presetDataStore.edit { prefs ->
            val current = prefs[BLACKLISTED_PRESETS_KEY]?.toMutableSet() ?: mutableSetOf()
            // Since it is a set, blacklisting the same name twice leaves the blacklist unchanged.
            current.add(presetName)
            prefs[BLACKLISTED_PRESETS_KEY] = current
            // Blacklisting removes the preset from favorites
            val favorites = prefs[FAVORITE_PRESETS_KEY]?.toMutableSet() ?: mutableSetOf()
            // Favorites are written back only when the name was present, so a preset never ends up
            // both favorite and blacklisted.
            if (favorites.remove(presetName)) {
                prefs[FAVORITE_PRESETS_KEY] = favorites
            }
        }
    }

    suspend fun setMode(mode: PresetMode) {
        context.presetDataStore.edit { prefs ->
            prefs[PRESET_MODE_KEY] = mode.name
        }
    }
}
