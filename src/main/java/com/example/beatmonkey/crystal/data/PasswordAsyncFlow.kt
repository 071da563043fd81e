/*
 * A String flow over upstream Preferences in which every collect call starts a new upstream
 * collection, mapped through PasswordAsyncMapCollector.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PasswordAsyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PasswordAsyncMapCollector(collector))
    }
}
