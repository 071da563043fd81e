/*
 * Turns the host's local URI lookup into a function value over queue items and keeps no state
 * beyond the host.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.cast.CastTransferPolicy

/** Resolves the local URI of a queue item through the host. */
internal class RollbackLocalPlanUriResolver(
    private val host: SonosTargetTransactionHost,
) : (CastTransferPolicy.QueueItem) -> String? {
    /**
     * A null from the host is returned as it is.
     */
    override fun invoke(queueItem: CastTransferPolicy.QueueItem): String? =
        host.resolveLocalUri(queueItem)
}
