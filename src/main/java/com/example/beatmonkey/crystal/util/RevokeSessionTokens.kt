/*
 * Sends one best-effort logout request for each distinct token pair. The refresh token goes in the
 * JSON body and the access token in a bearer header; fallbackProjectionAccess supplies the header
 * when a pair lacks one. Errors are dropped per request so later pairs are still sent, and only
 * cancellation escapes.
 */
package com.example.beatmonkey.crystal.util

import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun CoreSessionManager.revokeSessionTokens(
    tokensToRevoke: List<CoreSessionManager.PendingRevocation>,
    fallbackProjectionAccess: Ref.ObjectRef<String>,
) {
    val logoutUrl = "${getBaseUrl()}/api/auth/logout"
    // A null and an empty refresh token compare equal here, so pairs that differ only that way
    // send one request.
    val uniqueTuples = tokensToRevoke.distinctBy { (it.refreshToken ?: "") to it.accessToken }
    
    for (revocation in uniqueTuples) {
        val refToken = revocation.refreshToken
        val acc = revocation.accessToken.takeIf { !it.isNullOrBlank() } ?: fallbackProjectionAccess.element
        // Skips pairs with nothing to revoke and nothing to authenticate with.
        if (refToken.isNullOrBlank() && acc.isNullOrBlank()) continue

        try {
            val logoutBody = JsonObject().apply {
                if (!refToken.isNullOrBlank()) addProperty("refresh_token", refToken)
            }
            val logoutRequest = Request.Builder()
                .url(logoutUrl)
                .addHeader("X-BM-Client", "android")
                .addHeader("Content-Type", "application/json")
                .post(logoutBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            
            if (!acc.isNullOrBlank()) {
                logoutRequest.addHeader("Authorization", "Bearer $acc")
            }
            
            // The response is closed unread, so any HTTP status ends this pair.
            httpClient.newCall(logoutRequest.build()).execute().close()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Suppress error
        }
    }
}
