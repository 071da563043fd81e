/*
 * Cancels the scope's Job, waits for it and its children to finish, and only then calls close;
 * NonCancellable keeps a cancelled caller from skipping the join or close.
 */
package com.example.beatmonkey.crystal.sonos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object SonosJournalLeaseLifecycle {
    suspend fun cancelAndCloseAfterChildren(
        scope: CoroutineScope,
        close: () -> Unit,
    ) {
        withContext(NonCancellable) {
            val job = scope.coroutineContext[Job]
                ?: error("Sonos service scope has no Job")
            job.cancel()
            job.join()
            close()
        }
    }
}
