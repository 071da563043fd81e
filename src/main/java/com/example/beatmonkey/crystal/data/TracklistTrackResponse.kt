/*
 * Maps one backend tracklist row through Gson and derives display-ready values with fallbacks from
 * its raw fields. hasValidTimestamp decides whether a cue or timestamp is trustworthy.
 * effectiveTimestampSeconds, nullableCueSeconds and the display getters all build on that
 * decision. toTrackMomentSnapshot combines these derived values into a TrackMomentSnapshot.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class TracklistTrackResponse(
    @SerializedName("track_number")
    val track_number: Int? = null,

    val position: Int = 0,

    // Prefer the explicit artist from the backend when it exists.
    val artist: String = "",

    // Prefer the backend-provided title when it exists.
    val title: String = "",

    @SerializedName("title_raw")
    val title_raw: String? = null,

    // Raw cue-like value from the backend.
    // IMPORTANT: may be null, may be 0.
    @SerializedName("cue_seconds")
    val cue_seconds: Int? = null,

    // Fallback timestamp.
    val timestampSeconds: Int = 0,

    @SerializedName("timestamp")
    val timestampDisplay: String = "",

    val genre: String = "",

    val label: String = "",

    @SerializedName("artwork_url")
    val artworkUrl: String? = null,

    val durationSeconds: Int = 0
) {
    /**
     * track_number wins even when it is 0 or negative; position is used only if positive, so null
     * track_number with position 0 yields 1.
     */
    val effectivePosition: Int
        get() = track_number ?: position.takeIf { it > 0 } ?: 1

    /**
     * A zero cue counts only when the display text is not the "--:--" placeholder; without a cue,
     * "00:00" is accepted only for the first track.
     */
    val hasValidTimestamp: Boolean
        get() = (cue_seconds != null && cue_seconds > 0) ||
                (cue_seconds == 0 && timestampDisplay != "--:--") ||
                (cue_seconds == null && timestampSeconds > 0) ||
                (cue_seconds == null && effectivePosition == 1 && timestampDisplay == "00:00")

    val effectiveTimestampSeconds: Long
        get() = when {
            !hasValidTimestamp -> 0L
            // A present cue takes priority over timestampSeconds, including a valid cue of 0.
            cue_seconds != null -> cue_seconds.toLong()
            else -> timestampSeconds.toLong()
        }

    val effectiveTimestampDisplay: String
        get() = when {
            // Backend text is shown as is unless it is blank, "--:--" or "00:00"; those fall
            // through, so a valid zero cue is re-formatted from seconds.
            timestampDisplay.isNotBlank() &&
                    timestampDisplay != "--:--" &&
                    timestampDisplay != "00:00" -> timestampDisplay

            !hasValidTimestamp -> "--:--"

            else -> TrackMomentIdentity.formatCueSeconds(
                effectiveTimestampSeconds.toInt().coerceAtLeast(0)
            )
        }

    val effectiveArtist: String
        get() = when {
            artist.isNotBlank() -> artist
            // Splits at the first " - ", so "A - B - C" gives artist "A" and title "B - C".
            title_raw != null && title_raw.contains(" - ") ->
                title_raw.substringBefore(" - ").trim()
            else -> "Unknown Artist"
        }

    val effectiveTitle: String
        get() = when {
            title.isNotBlank() -> title
            title_raw != null && title_raw.contains(" - ") ->
                title_raw.substringAfter(" - ").trim()
            title_raw != null -> title_raw.trim()
            else -> "ID"
        }

    /**
     * Null unless the URL is non-blank, does not contain "empty.png" and starts with "http".
     */
    val effectiveArtworkUrl: String?
        get() = artworkUrl
            ?.takeIf { it.isNotBlank() }
            ?.takeIf { !it.contains("empty.png") }
            ?.takeIf { it.startsWith("http") }

    /**
     * Unlike effectiveTimestampSeconds, this returns null instead of 0 when no timestamp is valid,
     * so 0 here always means a real start cue.
     */
    val nullableCueSeconds: Int?
        get() = when {
            cue_seconds != null && cue_seconds > 0 -> cue_seconds
            cue_seconds == 0 && timestampDisplay != "--:--" -> 0
            cue_seconds == null && hasValidTimestamp -> effectiveTimestampSeconds.toInt().coerceAtLeast(0)
            else -> null
        }

    fun toTrackMomentSnapshot(
        setId: String,
        mediaId: String = setId,
        setTitle: String? = null,
        djName: String? = null,
        sourceRowIndex: Int? = null,
        remix: String? = null
    ): TrackMomentSnapshot {
        val cueSeconds = nullableCueSeconds
        val displayTimestamp = cueSeconds?.let {
            // Here "00:00" from the backend is kept verbatim, unlike in effectiveTimestampDisplay.
            if (timestampDisplay.isNotBlank() && timestampDisplay != "--:--") {
                timestampDisplay
            } else {
                TrackMomentIdentity.formatCueSeconds(it)
            }
        } ?: "--:--"

        // A blank mediaId falls back to setId.
        val scopedMediaId = mediaId.ifBlank { setId }

        // momentKey is left null. rawTitle is rebuilt as "artist - title" when title_raw is
        // absent, and sourceRowIndex defaults to effectivePosition.
        return TrackMomentSnapshot(
            momentKey = null,
            setId = setId,
            mediaId = scopedMediaId,
            startSeconds = cueSeconds,
            artist = effectiveArtist,
            title = effectiveTitle,
            remix = remix,
            rawTitle = title_raw ?: "${effectiveArtist} - ${effectiveTitle}",
            displayTime = displayTimestamp,
            setTitle = setTitle,
            djName = djName,
            sourceRowIndex = sourceRowIndex ?: effectivePosition
        )
    }
}
