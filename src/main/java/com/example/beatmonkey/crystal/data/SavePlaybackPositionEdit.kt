package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey

internal class SavePlaybackPositionEdit(
    private val mediaId: String,
    private val positionMs: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Each media item gets its own key, built from its id.
        p[longPreferencesKey("pos_$mediaId")] = positionMs
    }
}
