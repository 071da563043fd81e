/*
 * Turns a caller-held access token into a server session. It checks the token locally, posts it to
 * the session endpoint, then stores the returned refresh token and access token. A generation
 * value captured by the caller guards every step, so a logout that changes it meanwhile ends in
 * ReauthRequiredException rather than a restored session. Any exception other than cancellation
 * comes back as a failed Result.
 */
package com.example.beatmonkey.crystal.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun CoreSessionManager.establishSessionFromLoginBody(
    accessToken: String,
    capturedGeneration: Long,
): Result<String> {
    return try {
        if (accessToken.isBlank() || isJwtExpired(accessToken)) {
            return Result.failure(IllegalArgumentException("Cannot establish session with empty or expired access token"))
        }
        var ownerId = extractOwnerIdFromJwt(accessToken)
        if (ownerId.isNullOrBlank()) {
            return Result.failure(IllegalStateException("Access token lacks valid owner identity"))
        }

        // This is an early exit; the check that decides is repeated under stateLock because the
        // network call can outlast a logout.
        if (generation.get() != capturedGeneration) {
            return Result.failure(CoreSessionManager.ReauthRequiredException("Session establishment invalidated by logout"))
        }

        val sessionUrl = "${getBaseUrl()}/api/auth/session"
        val sessionBody = JsonObject().apply {
            addProperty("access_token", accessToken)
        }

        val sessionRequest = Request.Builder()
            .url(sessionUrl)
            .addHeader("X-BM-Client", "android")
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Content-Type", "application/json")
            .post(
                sessionBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            )
            .build()

        httpClient.newCall(sessionRequest).execute().use { resp ->
            if (!resp.isSuccessful) {
                return@use Result.failure(
                    CoreSessionManager.ReauthRequiredException("Session issuance rejected with HTTP ${resp.code}")
                )
            }
            val responseText = resp.body?.string().orEmpty()
            val json = JsonParser.parseString(responseText).asJsonObject
            // A response without a refresh token counts as a rejected issuance, so nothing is
            // persisted.
            val upstreamRefreshToken = json.optString("refresh_token").takeIf { it.isNotBlank() }
                ?: return@use Result.failure(
                    CoreSessionManager.ReauthRequiredException("Server session establishment requires non-empty refresh token")
                )

            // Falls back to the submitted token when the response omits access_token or sends it
            // empty.
            val upstreamAccessToken = json.optString("access_token", accessToken).ifEmpty { accessToken }
            // Keeps the owner id from the submitted token if the returned token yields none.
            val newOwnerId = extractOwnerIdFromJwt(upstreamAccessToken).takeIf { !it.isNullOrBlank() }
                ?: ownerId

            val (persisted, lockedGen) = synchronized(stateLock) {
                if (generation.get() != capturedGeneration) {
                    return@synchronized null to -1L
                }
                // Bumping the generation makes any other call that still holds the old captured
                // value fail its own check.
                val newGen = generation.incrementAndGet()
                sessionInvalidated = false
                persistLocalSessionLocked(upstreamAccessToken, upstreamRefreshToken, newOwnerId)
                true to newGen
            }

            if (persisted == true) {
                // Runs outside the lock and passes lockedGen, the generation this call just set.
                persistProjectionIfGenerationMatches(upstreamAccessToken, lockedGen)
                Result.success(upstreamAccessToken)
            } else {
                Result.failure(CoreSessionManager.ReauthRequiredException("Session establishment invalidated by logout"))
            }
        }
    } catch (e: Exception) {
        // Rethrown so coroutine cancellation still propagates instead of turning into a Result.
        if (e is CancellationException) throw e
        Result.failure(e)
    }
}
