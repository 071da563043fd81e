/*
 * Cold flow that turns each upstream Preferences snapshot into its theme id, with one Int emitted
 * per snapshot.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeIdFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // A missing key emits 0, so collectors see 0 until a theme is saved.
        upstream.collect { themePrefs ->
            collector.emit(themePrefs[PreferencesManager.THEME_ID_KEY] ?: 0)
        }
    }
}
