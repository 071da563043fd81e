/*
 * Names the four record-bag segments: hot cues, tracks, sets and offline.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class RecordBagSegment { HOT_CUES, TRACKS, SETS, OFFLINE }
