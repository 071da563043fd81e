/*
 * Turns a signed vertical swipe distance into a cover action, or into none.
 */
@file:JvmName("CoverSwipeActionKt")

package com.example.beatmonkey.crystal.ui

// Maps a vertical swipe on the cover to an action; swipes of 30 or less either way yield null.
fun coverSwipeAction(verticalDistance: Float): CoverSwipeAction? = when {
    // For example, -45 gives TRACKLIST and 45 gives BIOGRAPHY.
    verticalDistance < -30f -> CoverSwipeAction.TRACKLIST
    verticalDistance > 30f  -> CoverSwipeAction.BIOGRAPHY
    else -> null
}
