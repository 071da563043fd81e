/*
 * Turns an untyped preferences flow into a Boolean flow; every collect call wraps the downstream
 * collector in PreferencesManagerSpecialInlinedMap82 and subscribes upstream anew.
 */
package com.example.beatmonkey.crystal.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesManagerSpecialInlinedMap8(
    private val thisUnsafeTransformInlined: Flow<Any?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        thisUnsafeTransformInlined.collect(PreferencesManagerSpecialInlinedMap82(collector))
    }
}
