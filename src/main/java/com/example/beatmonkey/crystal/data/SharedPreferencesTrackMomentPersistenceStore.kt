/*
 * Stores one JSON string of track-moment state in private SharedPreferences opened through the
 * application context, so holding this store keeps no Activity alive. readJson returns null until
 * a first write, and writeJson replaces the string, saving it asynchronously through apply.
 */
package com.example.beatmonkey.crystal.data

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesTrackMomentPersistenceStore(
    context: Context,
) : TrackMomentPersistenceStore {
    private val prefs: SharedPreferences = context
        .applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun readJson(): String? = prefs.getString(KEY_STATE_JSON, null)

    override fun writeJson(json: String) {
        prefs.edit().putString(KEY_STATE_JSON, json).apply()
    }

    companion object {
        private const val PREFS_NAME = "beatmonkey_track_moment_favorites_v1"
        private const val KEY_STATE_JSON = "track_moment_sync_state_json"
    }
}
