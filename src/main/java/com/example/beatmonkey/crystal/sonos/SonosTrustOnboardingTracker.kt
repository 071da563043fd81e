/*
 * Coordinates TLS trust prompts so that only one untrusted host's challenge is active at a time.
 * Discovery fills a queue, and callers ask shouldStartOrQueueInspection before inspecting a host,
 * then report the outcome through markInspectionFinished or markInspectionCancelledOrFailed. User
 * confirmation or rejection clears the active challenge and usually returns the next queued
 * candidate to inspect. Automatic requests respect suppression and defer to an active challenge,
 * while manual requests lift suppression and may replace the active challenge.
 */
package com.example.beatmonkey.crystal.sonos

class SonosTrustOnboardingTracker {

    /**
     * Guards every field below. Each public method takes this lock, and the *Locked helpers assume
     * the caller already holds it.
     */
    private val lock = Any()
    /**
     * Holds IPs the user rejected; automatic paths skip them until a manual request, a
     * confirmation, clearSuppression or clearAllSessionState removes them.
     */
    private val suppressedAutoIps = linkedSetOf<String>()
    /**
     * An IP stays here until finish or cancel is reported, and while it is here, further
     * inspection requests for that IP return false.
     */
    private val inFlightInspectIps = hashSetOf<String>()
    private val queuedCandidates = ArrayDeque<SonosDiscoveryManager.UntrustedCandidate>()
    /**
     * While this is non-null, queued candidates are not handed out.
     */
    private var activePendingChallenge: SonosPendingTrustChallenge? = null

    fun currentPendingChallenge(): SonosPendingTrustChallenge? = synchronized(lock) { activePendingChallenge }

    fun isSuppressedForAuto(ip: String): Boolean = synchronized(lock) { ip in suppressedAutoIps }

    fun clearSuppression(ip: String) {
        synchronized(lock) {
            suppressedAutoIps.remove(ip)
        }
    }

    /**
     * Also drops suppression, so hosts the user rejected become eligible again.
     */
    fun clearAllSessionState() = synchronized(lock) {
        suppressedAutoIps.clear()
        inFlightInspectIps.clear()
        queuedCandidates.clear()
        activePendingChallenge = null
    }

    /**
     * Replaces the queue rather than appending to it, which drops entries queued earlier by
     * inspections. For example, [A, B, A, C] with B suppressed and C active leaves queue [A] and
     * returns null. With no active challenge, it returns A and removes A from the queue.
     */
    fun enqueueDiscoveryCandidates(candidates: List<SonosDiscoveryManager.UntrustedCandidate>): SonosDiscoveryManager.UntrustedCandidate? = synchronized(lock) {
        queuedCandidates.clear()
        candidates
            .asSequence()
            .filter { candidate -> candidate.ip !in suppressedAutoIps }
            .filter { candidate -> candidate.ip != activePendingChallenge?.hostIp }
            .distinctBy { it.ip }
            .forEach { queuedCandidates.addLast(it) }

        if (activePendingChallenge != null) {
            return@synchronized null
        }
        return@synchronized pollNextEligibleCandidateLocked()
    }

    /**
     * Returns true only when the caller should inspect now, and it marks the IP as in flight. A
     * manual request first lifts suppression, and it still proceeds while another host's challenge
     * is active.
     */
    fun shouldStartOrQueueInspection(ip: String, roomNameHint: String?, automatic: Boolean): Boolean = synchronized(lock) {
        if (activePendingChallenge?.hostIp == ip) {
            return@synchronized false
        }
        if (automatic && ip in suppressedAutoIps) {
            return@synchronized false
        }
        if (!automatic) {
            suppressedAutoIps.remove(ip)
        }
        if (ip in inFlightInspectIps) {
            return@synchronized false
        }
        if (automatic && activePendingChallenge != null) {
            if (queuedCandidates.none { it.ip == ip }) {
                // Only the IP and the room hint are known here, so the reason is left empty.
                queuedCandidates.addLast(
                    SonosDiscoveryManager.UntrustedCandidate(
                        ip = ip,
                        reason = "",
                        roomNameHint = roomNameHint
                    )
                )
            }
            return@synchronized false
        }
        inFlightInspectIps.add(ip)
        true
    }

    fun markInspectionFinished(
        ip: String,
        result: SonosTlsInspectionResult,
        automatic: Boolean
    ): SonosPendingTrustChallenge? = synchronized(lock) {
        // Cleared first for every result, so the IP can be inspected again.
        inFlightInspectIps.remove(ip)
        when (result) {
            is SonosTlsInspectionResult.NeedsUserConfirmation -> {
                // Drops an automatic result for a host that was rejected while it was being
                // inspected.
                if (automatic && ip in suppressedAutoIps) {
                    null
                } else {
                    // Queues an automatic result for a host other than the active one; manual or
                    // same-host results become the active challenge, replacing any other.
                    if (activePendingChallenge != null && activePendingChallenge?.hostIp != ip && automatic) {
                        if (queuedCandidates.none { it.ip == ip }) {
                            queuedCandidates.addLast(
                                SonosDiscoveryManager.UntrustedCandidate(
                                    ip = ip,
                                    reason = "",
                                    roomNameHint = result.challenge.roomNameHint
                                )
                            )
                        }
                        null
                    } else {
                        activePendingChallenge = result.challenge
                        result.challenge
                    }
                }
            }
            is SonosTlsInspectionResult.AlreadyTrusted,
            is SonosTlsInspectionResult.Rejected -> {
                // Drops any queued entry for a host that needs no prompt.
                removeQueuedIpLocked(ip)
                null
            }
        }
    }

    /**
     * Callers must invoke this when an inspection fails, or later requests for the IP keep
     * returning false.
     */
    fun markInspectionCancelledOrFailed(ip: String) {
        synchronized(lock) {
            inFlightInspectIps.remove(ip)
        }
    }

    /**
     * Suppresses the rejected host for automatic inspection and returns the next candidate, which
     * may be null.
     */
    fun onPendingTrustRejected(): SonosDiscoveryManager.UntrustedCandidate? = synchronized(lock) {
        val rejected = activePendingChallenge
        activePendingChallenge = null
        rejected?.hostIp?.let {
            suppressedAutoIps.add(it)
            removeQueuedIpLocked(it)
        }
        return@synchronized pollNextEligibleCandidateLocked()
    }

    /**
     * Clears the active challenge only if it equals the confirmed one. Returns null when the
     * caller will connect or another challenge is still active, leaving the queue for
     * pollNextQueuedCandidate.
     */
    fun onPendingTrustConfirmed(challenge: SonosPendingTrustChallenge, connectAfterTrust: Boolean): SonosDiscoveryManager.UntrustedCandidate? =
        synchronized(lock) {
            suppressedAutoIps.remove(challenge.hostIp)
            removeQueuedIpLocked(challenge.hostIp)
            if (activePendingChallenge == challenge) {
                activePendingChallenge = null
            }
            if (connectAfterTrust || activePendingChallenge != null) {
                null
            } else {
                pollNextEligibleCandidateLocked()
            }
        }

    /**
     * Removes queued entries for both the coordinator and host IPs of resolved speakers.
     */
    fun onSpeakersResolved(speakers: List<SonosDiscoveredSpeaker>) = synchronized(lock) {
        speakers.forEach { speaker ->
            removeQueuedIpLocked(speaker.coordinatorIp)
            removeQueuedIpLocked(speaker.hostIp)
        }
        Unit
    }

    /**
     * Refused for a suppressed host or one whose challenge is already active; otherwise it
     * replaces any other active challenge.
     */
    fun surfaceExternalChallenge(challenge: SonosPendingTrustChallenge): Boolean = synchronized(lock) {
        if (challenge.hostIp in suppressedAutoIps) {
            false
        } else if (activePendingChallenge?.hostIp == challenge.hostIp) {
            false
        } else {
            activePendingChallenge = challenge
            removeQueuedIpLocked(challenge.hostIp)
            true
        }
    }

    fun pollNextQueuedCandidate(): SonosDiscoveryManager.UntrustedCandidate? = synchronized(lock) {
        if (activePendingChallenge != null) {
            return@synchronized null
        }
        return@synchronized pollNextEligibleCandidateLocked()
    }

    /**
     * Returns the message to show after a failed manual connect, or null for a pinning error that
     * an inspection handled or that matches the active challenge's host.
     */
    fun fallbackErrorAfterManualConnectException(
        ip: String,
        error: SonosTransportError,
        handledByInspection: Boolean
    ): String? = synchronized(lock) {
        if (error is SonosTransportError.TlsPinningError && (handledByInspection || activePendingChallenge?.hostIp == ip)) {
            return@synchronized null
        }
        return@synchronized error.userMessage
    }

    /**
     * Discards skipped candidates instead of requeueing them.
     */
    private fun pollNextEligibleCandidateLocked(): SonosDiscoveryManager.UntrustedCandidate? {
        while (queuedCandidates.isNotEmpty()) {
            val candidate = queuedCandidates.removeFirst()
            if (candidate.ip in suppressedAutoIps || candidate.ip in inFlightInspectIps) {
                continue
            }
            return candidate
        }
        return null
    }

    /**
     * Removes every entry for the IP, not just the first one.
     */
    private fun removeQueuedIpLocked(ip: String) {
        if (queuedCandidates.isEmpty()) {
            return
        }
        val iterator = queuedCandidates.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().ip == ip) {
                iterator.remove()
            }
        }
    }
}
