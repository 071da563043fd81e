/*
 * Holds a set id, a lookup attempt number and a request time in milliseconds.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

internal data class BoothYoutubePendingLaunch(
  val setId: String,
  val attempt: Int,
  val requestedAtMs: Long,
)
