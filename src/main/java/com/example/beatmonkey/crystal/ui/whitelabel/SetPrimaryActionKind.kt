/*
 * The three kinds of primary playback action for a set.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class SetPrimaryActionKind { PAUSE, RESUME, PLAY }
