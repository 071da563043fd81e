package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longKey

internal class SavePlaybackPositionEdit(
    private val mediaId: String,
    private val positionMs: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Each media item gets its own key, built from its id.
        p[longKey("pos_$mediaId")] = positionMs
    }
}
