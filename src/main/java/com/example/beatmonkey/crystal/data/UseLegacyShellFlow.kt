/*
 * Exposes an untyped upstream flow as a Flow<Boolean> by collecting it through a
 * UseLegacyShellCollector wrapper around each downstream collector.
 */
package com.example.beatmonkey.crystal.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UseLegacyShellFlow(
    private val upstream: Flow<Any?>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            UseLegacyShellCollector(collector)
        )
    }
}
