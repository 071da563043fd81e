/*
 * Lists the two actions that a vertical cover swipe can trigger.
 */
package com.example.beatmonkey.crystal.ui

enum class CoverSwipeAction { TRACKLIST, BIOGRAPHY }
