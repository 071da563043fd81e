package com.example.beatmonkey.crystal.ui.whitelabel

/** What tapping a record sleeve should do. */
internal sealed interface CrateTapAction {
    /** Open the front face of the current sleeve. */
    data object OpenFront : CrateTapAction

    /** Jump to the sleeve at [targetIndex]. */
    data class JumpTo(val targetIndex: Int) : CrateTapAction

    /** Nothing to do. */
    data object None : CrateTapAction
}
