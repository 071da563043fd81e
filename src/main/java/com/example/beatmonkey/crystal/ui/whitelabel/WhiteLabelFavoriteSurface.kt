/*
 * Names the places a favorite heart appears; each has its own tint pair.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class WhiteLabelFavoriteSurface {
    SET_ACTION_BUTTON,
    BOOTH,
    RECORD_BAG_ROW,
}
