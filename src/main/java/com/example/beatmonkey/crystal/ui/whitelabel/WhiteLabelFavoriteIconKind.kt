/*
 * Chooses between an outline heart and a filled heart for favorites.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class WhiteLabelFavoriteIconKind { OUTLINE_HEART, FILLED_HEART }
