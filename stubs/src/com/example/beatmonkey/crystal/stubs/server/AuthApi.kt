/*
 * Stand-in for auth-server.example (`/api/auth/password|session|refresh|logout`: HS256 JWTs with sub and exp,
 * rotating refresh tokens, an old one refused after use) and the backend's Google sign-in (`POST /api/auth`), which
 * accepts the sign-in stand-in's id token GOOGLE_ID_TOKEN and answers with a JWT and the linked Subsonic account.
 */
package com.example.beatmonkey.crystal.stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object AuthApi {
    /** The one Google id token the backend stand-in accepts (what the app's Google sign-in stand-in hands over). */
    const val GOOGLE_ID_TOKEN = "stand-in-google-id-token"

    fun handle(call: Call): Boolean {
        val s = call.segments
        if (call.method != "POST" || s.size < 2 || s[0] != "api" || s[1] != "auth" || s.size > 3) return false
        val state = call.state
        synchronized(state) {
            when (s.getOrNull(2)) {
                null -> {
                    // Google: the app's AuthRequest carries the sign-in stand-in's token as id_token
                    val given = call.jsonBody().str("id_token") == GOOGLE_ID_TOKEN
                    val user = state.users.firstOrNull { it.google }
                    if (!given || user == null) throw HttpError(401, "Invalid Google token")
                    call.json(200, mapOf("jwt_token" to Jwt.issue(user, state.accessTtlSeconds), "email" to user.email,
                        "subsonic_user" to user.username, "subsonic_pass" to user.password))
                }
                "password" -> {
                    val body = call.jsonBody()
                    val user = state.user(body.str("username"))?.takeIf { it.password == body.str("password") }
                        ?: throw HttpError(401, "Invalid credentials")
                    call.json(200, mapOf("access_token" to Jwt.issue(user, state.accessTtlSeconds), "token_type" to "bearer",
                        "expires_in" to state.accessTtlSeconds))
                }
                "session" -> {
                    val user = call.bearerUser()
                    val token = call.jsonBody().str("access_token")
                    if (Jwt.verify(token)?.get("sub")?.asString != user.sub) throw HttpError(401, "access_token does not match")
                    call.json(200, mapOf("refresh_token" to newRefresh(state, user), "access_token" to Jwt.issue(user, state.accessTtlSeconds)))
                }
                "refresh" -> {
                    val old = call.jsonBody().str("refresh_token")
                    val user = state.refreshTokens.remove(old)?.let { state.user(it) } ?: throw HttpError(401, "Refresh token invalid or already used")
                    call.json(200, mapOf("access_token" to Jwt.issue(user, state.accessTtlSeconds), "refresh_token" to newRefresh(state, user)))
                }
                "logout" -> {
                    val token = if (call.body.isEmpty()) "" else call.jsonBody().str("refresh_token")
                    state.refreshTokens.remove(token)
                    call.json(200, mapOf("status" to "ok"))
                }
                else -> return false
            }
        }
        return true
    }

    private fun newRefresh(state: LibraryState, user: User): String =
        Jwt.random(32).also { state.refreshTokens[it] = user.username }
}

object Jwt {
    private val key = SecretKeySpec("beatmonkey-stand-in-secret".toByteArray(), "HmacSHA256")
    private val rnd = SecureRandom()
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun sign(data: String) = b64(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(data.toByteArray()))

    fun random(bytes: Int): String = b64(ByteArray(bytes).also { rnd.nextBytes(it) })

    fun issue(user: User, ttlSeconds: Long): String {
        val now = System.currentTimeMillis() / 1000
        val payload = JsonObject().apply {
            addProperty("sub", user.sub); addProperty("email", user.email); addProperty("name", user.username)
            addProperty("iat", now); addProperty("exp", now + ttlSeconds); addProperty("jti", random(9))
        }
        val data = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(payload.toString().toByteArray())
        return data + "." + sign(data)
    }

    /** The claims of a well-signed, unexpired token, else null. */
    fun verify(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) return null
        val claims = runCatching { JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject }.getOrNull() ?: return null
        return claims.takeIf { (it.get("exp")?.asLong ?: 0) > System.currentTimeMillis() / 1000 }
    }
}
