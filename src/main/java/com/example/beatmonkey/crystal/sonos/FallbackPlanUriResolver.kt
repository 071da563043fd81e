/*
 * Wraps the host's local URI lookup as a function from a queue item to a nullable string.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.cast.CastTransferPolicy

/** Resolves the local URI of a queue item through the host. */
internal class FallbackPlanUriResolver(
    private val host: SonosTargetTransactionHost,
) : (CastTransferPolicy.QueueItem) -> String? {
    /**
     * Passes the host's result through unchanged.
     */
    override fun invoke(queueItem: CastTransferPolicy.QueueItem): String? =
        host.resolveLocalUri(queueItem)
}
