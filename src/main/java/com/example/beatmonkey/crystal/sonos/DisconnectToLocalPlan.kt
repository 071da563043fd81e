/*
 * Function type that turns a queue item into a string; FromHost answers every item with
 * host.resolveLocalUri.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.cast.CastTransferPolicy

internal fun interface DisconnectToLocalPlan : (CastTransferPolicy.QueueItem) -> String? {
    class FromHost(private val host: SonosTargetTransactionHost) : DisconnectToLocalPlan {
        override fun invoke(item: CastTransferPolicy.QueueItem): String? = host.resolveLocalUri(item)
    }
}
