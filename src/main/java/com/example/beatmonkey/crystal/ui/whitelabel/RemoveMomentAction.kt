/*
 * Binds one track moment to a removal callback so the pair can be passed around as a no-argument
 * handler.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.TrackMomentSnapshot

internal class RemoveMomentAction(
    private val removeMomentAction: (TrackMomentSnapshot) -> Unit,
    private val moment: TrackMomentSnapshot
) : () -> Unit {
    override fun invoke() = removeMomentAction(moment)
}
