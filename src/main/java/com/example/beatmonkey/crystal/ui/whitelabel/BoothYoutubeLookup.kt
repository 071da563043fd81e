package com.example.beatmonkey.crystal.ui.whitelabel

/**
 * The outcome of looking up a set's YouTube source for a given [attempt]. [videoId] and
 * [kind] describe the matched source, when there is one.
 */
internal data class BoothYoutubeLookup(
  val setId: String,
  val attempt: Int,
  val status: BoothYoutubeLookupStatus,
  val videoId: String? = null,
  val kind: BoothYoutubeSourceKind? = null,
  /** Set duration reported by the server; 0 when unknown. */
  val serverDurationSeconds: Long = 0,
)
