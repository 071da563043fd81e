/*
 * Four possible decisions: NONE, WAIT, DROP and LAUNCH.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

internal enum class BoothYoutubePendingDecision {
  NONE,
  WAIT,
  DROP,
  LAUNCH,
}
