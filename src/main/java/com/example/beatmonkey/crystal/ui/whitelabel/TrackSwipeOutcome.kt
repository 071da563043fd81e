/*
 * Lists the results a track swipe can resolve to, including NONE.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class TrackSwipeOutcome { NONE, SPOTIFY_SEARCH, SHARE_TRACK }
