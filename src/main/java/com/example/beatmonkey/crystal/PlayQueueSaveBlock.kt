/*
 * Holds a suspend save action so it can be run later, directly in the coroutine that invokes it.
 */
package com.example.beatmonkey.crystal

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the captured play queue save block inside the launching scope.
 */
internal class PlayQueueSaveBlock(private val save: suspend () -> Unit) {
    suspend operator fun invoke(scope: CoroutineScope) = save()
}
