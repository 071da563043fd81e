/*
 * Carries one bug report's text fields, with screenshots and screen recording encoded as base64
 * strings.
 */
package com.example.beatmonkey.crystal.ui

/**
 * Only version, device info, first screenshot and description are required; every other field
 * defaults to empty.
 */
data class BugReportRequest(
    val app_version: String,
    val device_info: String,
    val screenshot_base64: String,
    val screenshot2_base64: String = "",
    val screenshot3_base64: String = "",
    val screenrecord_base64: String = "",
    val coil_cache: String = "",
    val recent_api_calls: String = "",
    val user_description: String,
    val diagnostics_json: String = ""
)
