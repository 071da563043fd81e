package com.example.beatmonkey.crystal.sonos

/** Result of inspecting a speaker's TLS certificate. */
sealed class SonosTlsInspectionResult {
    /** The speaker's certificate is already trusted with [pin]. */
    data class AlreadyTrusted(val pin: SonosTlsConfig.PinnedLeafCert) : SonosTlsInspectionResult()

    /** The certificate needs user confirmation through [challenge]. */
    data class NeedsUserConfirmation(val challenge: SonosPendingTrustChallenge) : SonosTlsInspectionResult()

    /** The certificate was rejected for [reason]. */
    data class Rejected(val reason: String) : SonosTlsInspectionResult()
}
