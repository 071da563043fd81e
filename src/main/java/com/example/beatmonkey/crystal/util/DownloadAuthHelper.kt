/*
 * Turns stored JWT tokens into a single Bearer header value and recognizes HTTP 401 failures on
 * download calls. getJwtTokenSafely reads the raw token, and formatBearerToken or isTokenMissing
 * turn it into a header or detect that none exists. isHttp401, isAuthFailure and mapAuthError
 * classify failed requests and map them to the session-expired message.
 */
package com.example.beatmonkey.crystal.util

import android.content.Context
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.data.YoutubeDownloadResponse
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import retrofit2.HttpException

object DownloadAuthHelper {
    const val ERROR_LOGIN_REQUIRED = "Inloggen vereist: log eerst in om te downloaden."
    const val ERROR_SESSION_EXPIRED = "Sessie verlopen: log opnieuw in om te downloaden."

    /**
     * Strips any number of leading "Bearer " prefixes, ignoring case, then adds exactly one back.
     * For example, "  bearer Bearer abc " becomes "Bearer abc". Null, blank or a bare "Bearer"
     * yields an empty string.
     */
    fun formatBearerToken(rawToken: String?): String {
        val trimmed = rawToken?.trim().orEmpty()
        if (trimmed.isEmpty()) return ""

        var token = trimmed
        while (token.regionMatches(0, "Bearer ", 0, 7, ignoreCase = true)) {
            token = token.substring(7).trim()
        }
        if (token.equals("Bearer", ignoreCase = true) || token.isEmpty()) return ""
        return "Bearer $token"
    }

    fun isTokenMissing(rawToken: String?): Boolean = formatBearerToken(rawToken).isEmpty()

    suspend fun getJwtTokenSafely(context: Context?): String {
        return try {
            // Checks for cancellation before any preference read, so a cancelled job throws
            // instead of returning an empty token.
            coroutineContext.ensureActive()
            if (context != null) {
                PreferencesManager(context).getJwtTokenAsync().trim()
            } else {
                // Falls back to a fresh PreferencesManager when the shared one fails or has no token
                val cachedToken = try {
                    NavidromeClient.getPreferencesManager().getJwtTokenAsync().trim()
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    ""
                }
                // The PreferencesManager built with null is only queried when the shared manager
                // yields nothing.
                cachedToken.ifEmpty {
                    PreferencesManager(null).getJwtTokenAsync().trim()
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops. Every other failure becomes
            // an empty token, which isTokenMissing treats as absent.
            if (e is CancellationException) throw e
            ""
        }
    }

    fun isHttp401(throwable: Throwable?): Boolean {
        var current: Throwable? = throwable
        // Walks the cause chain, so a 401 wrapped inside other exceptions is still found. A null
        // input returns false.
        while (current != null) {
            if (current is HttpException && current.code() == 401) return true
            current = current.cause
        }
        return false
    }

    /**
     * Covers 401s that are reported in the response body rather than thrown.
     */
    fun isAuthFailure(response: YoutubeDownloadResponse): Boolean =
        !response.ok && response.rc == 401

    /**
     * Returns null when the failure isn't a 401, so callers can fall back to their own message.
     */
    fun mapAuthError(throwable: Throwable?): String? =
        ERROR_SESSION_EXPIRED.takeIf { isHttp401(throwable) }
}
