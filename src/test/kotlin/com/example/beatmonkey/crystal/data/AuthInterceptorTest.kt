/*
 * Checks AuthInterceptor's Subsonic token signing by running a real OkHttp call through it. A
 * second interceptor captures the signed URL and answers locally, so no network is used. The tests
 * then read the query parameters back, recompute the token from the salt and compare the fixed
 * client fields.
 */
package com.example.beatmonkey.crystal.data

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** Subsonic token signing: u, t = md5(password + salt), s, v, c, f on every request. */
class AuthInterceptorTest {
    /**
     * The capturing interceptor is added after the signer, so it sees the rewritten URL; it
     * returns a 200 with a "{}" body in place of the network.
     */
    private fun signedUrl(interceptor: AuthInterceptor): HttpUrl {
        var seen: HttpUrl? = null
        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .addInterceptor(Interceptor { chain ->
                seen = chain.request().url
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body("{}".toResponseBody()).build()
            })
            .build()
        // close() releases the response body; the call runs synchronously, so seen is set before
        // the return.
        client.newCall(Request.Builder().url("https://music.example/rest/ping?id=7").build()).execute().close()
        return seen!!
    }

    @Test
    fun md5MatchesTheSubsonicExample() {
        // Pins the md5 helper to a fixed input and its lowercase hex digest.
        assertEquals("26719a1196d2a940705a59634eb18eab", AuthInterceptor.md5("sesame" + "c19b2d"))
    }

    @Test
    fun requestIsSignedWithAFreshSaltAndKeepsItsOwnParameters() {
        val url = signedUrl(AuthInterceptor("anna", "sesame"))
        // The salt is read back so that t can be recomputed from the password plus that same salt.
        val salt = url.queryParameter("s")!!
        assertEquals("anna", url.queryParameter("u"))
        assertEquals(AuthInterceptor.md5("sesame$salt"), url.queryParameter("t"))
        assertEquals("1.16.1", url.queryParameter("v"))
        assertEquals("crystal", url.queryParameter("c"))
        assertEquals("json", url.queryParameter("f"))
        assertEquals("7", url.queryParameter("id"))
        // The plain password parameter must never be added.
        assertEquals(null, url.queryParameter("p"))
        // A second signing must use a different salt.
        assertNotEquals(salt, signedUrl(AuthInterceptor("anna", "sesame")).queryParameter("s"))
    }
}
