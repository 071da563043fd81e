/*
 * Exposes the host's local URI lookup as a function value that takes a queue item.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.cast.CastTransferPolicy

/** Resolves the local URI of a queue item through the host. */
internal class LocalPlanUriResolver(
    private val host: SonosTargetTransactionHost,
) : (CastTransferPolicy.QueueItem) -> String? {
    /**
     * Nothing is cached, so each call asks the host again.
     */
    override fun invoke(queueItem: CastTransferPolicy.QueueItem): String? =
        host.resolveLocalUri(queueItem)
}
