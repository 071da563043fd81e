/*
 * Tests CoreSessionManager against a JDK HttpServer on a loopback port, with a fixed clock, now,
 * and a dedicated SharedPreferences file. start seeds an access token that counts as expired, the
 * refresh token r1 and the owner u1. Each refresh body is recorded and answered with refreshReply,
 * which a test sets before it calls the manager. jwt builds unsigned tokens from raw claims with
 * the literal signature "sig".
 */
package com.example.beatmonkey.crystal.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** JWT expiry and owner, refresh rotation and the 401 wipe, against a loopback auth server. */
@RunWith(AndroidJUnit4::class)
class CoreSessionManagerTest {
    /**
     * Clock value in seconds, the unit of JWT exp; every exp here is set relative to it.
     */
    private val now = 1_000_000L
    private lateinit var server: HttpServer
    /**
     * Status and body of the next refresh reply; the default is 200 with an empty JSON object.
     */
    private var refreshReply: Pair<Int, String> = 200 to "{}"
    private val refreshBodies = mutableListOf<String>()
    private val prefs by lazy {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session-test", Context.MODE_PRIVATE)
    }
    /**
     * Keeps the JWT in memory; the refresh test reads token to see that the new access token was
     * saved here as well.
     */
    private val projection = object : CoreSessionManager.SessionJwtProjection {
        var token = ""
        override suspend fun getJwtTokenAsync() = token
        override suspend fun saveJwtToken(token: String) { this.token = token }
    }

    /**
     * Joins header.claims.sig, with each part in base64url without padding.
     */
    private fun jwt(claims: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." + enc.encodeToString(claims.toByteArray()) + ".sig"
    }

    /**
     * The base URL is read from the server's bound port when it is used; the clock always returns
     * now.
     */
    private fun manager() = CoreSessionManager(
        prefs, projection, OkHttpClient(), { "http://127.0.0.1:${server.address.port}" }, { now },
    )

    @Before
    fun start() {
        // Port 0 lets the OS choose a free port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/auth/refresh") { ex ->
            refreshBodies += ex.requestBody.readBytes().decodeToString()
            val (code, body) = refreshReply
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // exp is now + 10, which is inside the 30 s margin, so the seeded access token counts as
        // expired.
        prefs.edit().clear()
            .putString(CoreSessionManager.KEY_ACCESS_TOKEN, jwt("{\"sub\":\"u1\",\"exp\":${now + 10}}"))
            .putString(CoreSessionManager.KEY_REFRESH_TOKEN, "r1")
            .putString(CoreSessionManager.KEY_OWNER_ID, "u1")
            .commit()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun expiryHasThirtySecondMarginAndOwnerComesFromSubThenUserIdThenEmail() {
        val m = manager()
        // With the margin, exp exactly 30 s ahead counts as expired, and 31 s does not.
        assertTrue(m.isJwtExpired(jwt("{\"exp\":${now + 30}}")))
        assertFalse(m.isJwtExpired(jwt("{\"exp\":${now + 31}}")))
        // A token without exp, or a string that is not a JWT, counts as expired.
        assertTrue(m.isJwtExpired(jwt("{\"sub\":\"u1\"}")))
        assertTrue(m.isJwtExpired("not-a-jwt"))
        // Without sub, user_id takes precedence over email.
        assertEquals("u2", m.extractOwnerIdFromJwt(jwt("{\"user_id\":\"u2\",\"email\":\"e@x\"}")))
        assertEquals("e@x", m.extractOwnerIdFromJwt(jwt("{\"email\":\"e@x\"}")))
        // An empty sub gives null rather than falling back to user_id.
        assertNull(m.extractOwnerIdFromJwt(jwt("{\"sub\":\"\",\"user_id\":\"u2\"}")))
    }

    @Test
    fun expiredTokenIsRefreshedAndTheRefreshTokenRotated() = runBlocking {
        val fresh = jwt("{\"sub\":\"u1\",\"exp\":${now + 3600}}")
        refreshReply = 200 to "{\"access_token\":\"$fresh\",\"refresh_token\":\"r2\"}"
        val m = manager()
        // The seeded token is expired, so this call refreshes with r1.
        assertEquals(fresh, m.getValidAccessToken())
        assertTrue(refreshBodies.single().contains("\"r1\""))
        assertEquals("r2", prefs.getString(CoreSessionManager.KEY_REFRESH_TOKEN, null))
        assertEquals(fresh, projection.token)
        // Now valid: no second refresh.
        assertEquals(fresh, m.getValidAccessToken())
        assertEquals(1, refreshBodies.size)
    }

    /**
     * A refresh answered with reply must throw ReauthRequiredException, clear the refresh token
     * and the owner, and mark the session revoked.
     */
    private fun assertRefreshWipes(reply: Pair<Int, String>) = runBlocking {
        refreshReply = reply
        val m = manager()
        try {
            // fail throws an AssertionError, which this catch does not take.
            m.getValidAccessToken(); fail("expected reauth")
        } catch (_: CoreSessionManager.ReauthRequiredException) {
        }
        assertNull(prefs.getString(CoreSessionManager.KEY_REFRESH_TOKEN, null))
        assertNull(m.getActiveOwnerId())
        assertTrue(m.isSessionRevoked)
    }

    /**
     * A 200 reply with an access token but no refresh_token wipes the session just as a 401 does.
     */
    @Test
    fun refreshWithoutRotatedTokenWipesTheSession() =
        assertRefreshWipes(200 to "{\"access_token\":\"${jwt("{\"sub\":\"u1\",\"exp\":${now + 3600}}")}\"}")

    @Test
    fun refreshRejectedWith401WipesTheSession() = assertRefreshWipes(401 to "{}")

    @Test
    fun passwordLoginKeepsTheRefreshTokenFromTheSessionEndpoint() = runBlocking {
        val access = jwt("{\"sub\":\"u7\",\"exp\":${now + 3600}}")
        val sessionAuth = mutableListOf<String?>()
        // Adds the password and session endpoints to the running server for this test only.
        server.createContext("/api/auth/password") { ex ->
            val bytes = "{\"token\":\"$access\"}".toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        server.createContext("/api/auth/session") { ex ->
            sessionAuth += ex.requestHeaders.getFirst("Authorization")
            val bytes = "{\"refresh_token\":\"r9\"}".toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        // Starts with no stored session.
        prefs.edit().clear().commit()
        val m = manager()
        assertEquals(access, m.loginWithPassword("user", "pw").getOrThrow())
        // The session endpoint was called once, with the new access token as its Bearer header.
        assertEquals(listOf("Bearer $access"), sessionAuth)
        // r9 from the session endpoint is stored, and the owner is taken from sub u7.
        assertEquals("r9", prefs.getString(CoreSessionManager.KEY_REFRESH_TOKEN, null))
        assertEquals("u7", m.getActiveOwnerId())
    }
}
