/*
 * Models a YouTube jump destination as one of three cases: a search fallback, a known video at a
 * start second, or Unavailable. For videoId abc and startSec 90, SourceAt gives the app link
 * vnd.youtube:abc?t=90 and a browser watch URL ending in t=90s.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/**
 * The resolved YouTube jump destination for a set.
 */
sealed class BoothYoutubeTarget {
  /** No verified YouTube source — open a search for this phrase instead. */
  data class Search(
    val query: String,
    /** The lookup itself failed rather than confirming that nothing exists. */
    val lookupFailed: Boolean,
  ) : BoothYoutubeTarget() {
    /**
     * Rebuilt on every read from query alone, so lookupFailed never changes the URL.
     */
    val url: String get() = buildBoothYoutubeSearchUrl(query)
  }

  /** A known YouTube video, opened at [startSec]. */
  data class SourceAt(
    val videoId: String,
    val kind: BoothYoutubeSourceKind,
    val startSec: Long,
  ) : BoothYoutubeTarget() {
    /** `vnd.youtube:` app deep link. */
    val appUri: String get() = "vnd.youtube:$videoId?t=$startSec"

    /** Browser counterpart of [appUri]. */
    val webUrl: String get() = "https://www.youtube.com/watch?v=$videoId&t=${startSec}s"
  }

  /** No YouTube source available. */
  object Unavailable : BoothYoutubeTarget()
}
