/*
 * Maps each Preferences snapshot to a theme id and passes it to the downstream Int collector.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeIdMapCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    /**
     * For example, a stored 7 emits 3, a stored -2 emits 0, and an absent key emits 0.
     */
    override suspend fun emit(value: Preferences) {
        // Missing or out-of-range theme ids are clamped to the supported range 0..3
        collector.emit((value[PreferencesManager.THEME_ID_KEY] ?: 0).coerceIn(0, 3))
    }
}
