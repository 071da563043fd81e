/*
 * Turns raw download signals into plain state objects: server status codes, timeouts, stored job
 * records and auth failures. Callers pass a stored JobRecord to reconcileJobForAccount and
 * determineSubmissionAction to decide whether to poll an existing job or submit a new one. The
 * object holds no state of its own, so every function returns a fresh value from its arguments
 * alone.
 */
package com.example.beatmonkey.crystal.util

import java.security.MessageDigest

object UnifiedDownloadState {

    data class JobState(
        val activeJobId: String?,
        val hasActiveJob: Boolean,
        val isPending: Boolean = false,
        val isCompleted: Boolean = false,
        val isUncertain: Boolean = false
    )

    data class ServerResponseState(
        val statusCode: Int,
        val activeJobId: String?,
        val message: String?,
        val isPending: Boolean,
        val isCompleted: Boolean
    )

    data class AuthChallengeState(
        val requiresReauth: Boolean,
        val preservedPendingUrl: String?,
        val canProceed: Boolean
    )

    data class SubmissionAction(
        val actionType: String, // "RESUME_POLL" or "SUBMIT_NEW"
        val shouldSubmitNewRequest: Boolean,
        val jobIdToPoll: String?
    )

    data class JobRecord(
        val jobId: String,
        val ownerAccount: String,
        val url: String,
        val status: String = "pending"
    )

    /**
     * The 200 status is deliberately counted as "failed" for pending purposes, so only 201 to 299
     * are pending. For example, 202 gives pending true and completed false. A 200 with a null
     * jobId or a message containing "complete" gives completed true. A 404 sets neither flag.
     */
    fun processServerResponse(statusCode: Int, jobId: String?, message: String?): ServerResponseState {
        val failed = statusCode !in 200..299 || statusCode == 200
        val pending = statusCode == 202 || !failed
        val completed = statusCode == 200 && (jobId == null || message?.contains("complete", ignoreCase = true) == true)
        
        return ServerResponseState(
            statusCode = statusCode,
            activeJobId = jobId,
            message = message,
            isPending = pending,
            isCompleted = completed && !pending
        )
    }

    /**
     * The url argument is unused. A blank job id still yields hasActiveJob false, but the result
     * is always pending and uncertain.
     */
    fun handleTimeout(lastKnownJobId: String?, url: String?): JobState {
        return JobState(
            activeJobId = lastKnownJobId,
            hasActiveJob = !lastKnownJobId.isNullOrBlank(),
            isPending = true,
            isUncertain = true
        )
    }

    /**
     * A record owned by another account is hidden entirely. Any status other than "completed",
     * including "failed", is reported as pending.
     */
    fun reconcileJobForAccount(jobRecord: JobRecord?, currentAccount: String?): JobState {
        if (jobRecord == null || currentAccount.isNullOrBlank() || jobRecord.ownerAccount != currentAccount) {
            return JobState(activeJobId = null, hasActiveJob = false)
        }
        
        return JobState(
            activeJobId = jobRecord.jobId,
            hasActiveJob = true,
            isPending = jobRecord.status != "completed",
            isCompleted = jobRecord.status == "completed"
        )
    }

    /**
     * A null currentAccount never matches, because ownerAccount is non-null. Resuming also
     * requires the exact same url string.
     */
    fun determineSubmissionAction(jobRecord: JobRecord?, currentAccount: String?, targetUrl: String?): SubmissionAction {
        if (jobRecord != null && jobRecord.ownerAccount == currentAccount && jobRecord.url == targetUrl) {
            if (jobRecord.status != "completed" && jobRecord.status != "failed") {
                return SubmissionAction(
                    actionType = "RESUME_POLL",
                    shouldSubmitNewRequest = false,
                    jobIdToPoll = jobRecord.jobId
                )
            }
        }
        return SubmissionAction(
            actionType = "SUBMIT_NEW",
            shouldSubmitNewRequest = true,
            jobIdToPoll = null
        )
    }

    /**
     * The url is preserved even when reauth is needed, so the request can be retried after login.
     */
    fun handleAuthChallenge(rawToken: String?, targetUrl: String?, httpStatusCode: Int): AuthChallengeState {
        val requires = httpStatusCode == 401 || httpStatusCode == 403 || rawToken.isNullOrBlank()
        return AuthChallengeState(
            requiresReauth = requires,
            preservedPendingUrl = targetUrl,
            canProceed = !requires
        )
    }

    fun deriveIdempotencyKey(url: String, account: String): String {
        val base = "$account:$url"
        val hash = sha256(base).take(12)
        val videoId = extractVideoIdOrUrl(url)
        return "bm-$videoId-$hash"
    }

    /**
     * Only the first "v=" counts. With no known pattern, the last 16 alphanumeric characters of
     * the url are kept.
     */
    private fun extractVideoIdOrUrl(url: String): String {
        return when {
            url.contains("v=") -> url.substringAfter("v=").substringBefore("&")
            url.contains("youtu.be/") -> url.substringAfter("youtu.be/").substringBefore("?")
            else -> url.replace(Regex("[^a-zA-Z0-9]"), "").takeLast(16)
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, giving a 64-character string.
     */
    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
