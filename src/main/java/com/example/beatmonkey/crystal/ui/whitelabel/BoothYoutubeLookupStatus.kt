/*
 * Lists the five states a YouTube source lookup can report.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

internal enum class BoothYoutubeLookupStatus {
  LOADING,
  FOUND,
  NO_SOURCE,
  MISMATCH,
  FAILED,
}
