/*
 * Closed set of report results, so a when over them needs no else branch.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

sealed interface ReportOutcome {
    data object Sent : ReportOutcome
    data object Failed : ReportOutcome
    data class ArtistBlocked(val check: ArtistCheck) : ReportOutcome
}
