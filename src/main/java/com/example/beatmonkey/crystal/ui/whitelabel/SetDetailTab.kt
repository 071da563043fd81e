/*
 * Names the three tabs of a set's detail screen.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class SetDetailTab { TRACKLIST, CUES, MORE }
