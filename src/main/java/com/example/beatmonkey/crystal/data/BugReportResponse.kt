/*
 * Holds a bug-report reply: a status string and an optional report id.
 */
package com.example.beatmonkey.crystal.data

data class BugReportResponse(
    val status: String,
    val report_id: Int? = null,
)
