/*
 * Exposes an untyped upstream flow as a Flow<Boolean> by collecting it through a
 * PreferencesManagerSpecialInlinedMap72 wrapper around each downstream collector.
 */
package com.example.beatmonkey.crystal.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesManagerSpecialInlinedMap7(
    private val thisUnsafeTransformInlined: Flow<Any?>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        thisUnsafeTransformInlined.collect(
            PreferencesManagerSpecialInlinedMap72(collector)
        )
    }
}
