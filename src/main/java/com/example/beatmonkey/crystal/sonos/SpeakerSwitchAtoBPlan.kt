/*
 * Function type from a queue item to a string; its FromHost implementation defers wholly to the
 * host's resolveLocalUri.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.cast.CastTransferPolicy

internal fun interface SpeakerSwitchAtoBPlan : (CastTransferPolicy.QueueItem) -> String? {
    class FromHost(private val host: SonosTargetTransactionHost) : SpeakerSwitchAtoBPlan {
        override fun invoke(item: CastTransferPolicy.QueueItem): String? = host.resolveLocalUri(item)
    }
}
