/*
 * Casts each incoming value to Preferences and forwards its username to the wrapped collector, or
 * an empty string if none is set.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UsernameAsyncCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as Preferences)[PreferencesManager.USERNAME_KEY] ?: "")
    }
}
