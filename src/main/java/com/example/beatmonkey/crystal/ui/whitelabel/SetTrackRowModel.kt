/*
 * Holds the display-ready state of one tracklist row. It carries the computed timing, the
 * current-track progress fraction and the cue badges, and keeps the raw track response alongside
 * for its source data.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.TracklistTrackResponse

data class SetTrackRowModel(
    val index: Int,
    val trackNumber: Int,
    val timestampSec: Long,
    val endSec: Long,
    val displayTime: String,
    val hasValidTimestamp: Boolean,
    val title: String,
    val artist: String,
    val mashupWith: String?,
    val isId: Boolean,
    val mixBeforeSec: Int,
    val isCurrent: Boolean,
    val currentProgressFraction: Float,
    val cueBadges: List<WaveformCueMarker>,
    val rawTrack: TracklistTrackResponse,
)
