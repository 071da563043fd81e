/*
 * Exposes the username as a Flow<String> by collecting upstream through UsernameCollector, with
 * one emission per Preferences snapshot and an empty string when it is unset.
 */
package com.example.beatmonkey.crystal.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsernameFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(UsernameCollector(collector))
    }
}
