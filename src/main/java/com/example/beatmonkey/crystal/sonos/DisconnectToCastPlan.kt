/*
 * Maps a queue item to a string by delegating to the host's resolveLocalUri; FromHost adapts a
 * host to this function type.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.cast.CastTransferPolicy

internal fun interface DisconnectToCastPlan : (CastTransferPolicy.QueueItem) -> String? {
    class FromHost(private val host: SonosTargetTransactionHost) : DisconnectToCastPlan {
        override fun invoke(item: CastTransferPolicy.QueueItem): String? = host.resolveLocalUri(item)
    }
}
