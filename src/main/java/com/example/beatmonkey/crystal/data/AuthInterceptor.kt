/*
 * Signs every Subsonic request with token authentication: u=user, t=md5(password + salt), s=salt,
 * plus v=1.16.1, c=crystal and f=json. The credentials come either from PreferencesManager (read on
 * each request, so a new login applies at once) or from fixed values (testConnection).
 */
package com.example.beatmonkey.crystal.data

import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor private constructor(
    private val credentials: () -> Pair<String, String>
) : Interceptor {
    constructor(preferencesManager: PreferencesManager) :
        this({ preferencesManager.username to preferencesManager.password })
    constructor(username: String, password: String) : this({ username to password })

    override fun intercept(chain: Interceptor.Chain): Response {
        val (user, pass) = credentials()
        val salt = generateRandomSalt()
        val url = chain.request().url.newBuilder()
            .setQueryParameter("u", user)
            .setQueryParameter("t", md5(pass + salt))
            .setQueryParameter("s", salt)
            .setQueryParameter("v", "1.16.1")
            .setQueryParameter("c", "crystal")
            .setQueryParameter("f", "json")
            .build()
        return chain.proceed(chain.request().newBuilder().url(url).build())
    }

    companion object {
        private val random = SecureRandom()

        /** 12 random hex characters. */
        fun generateRandomSalt(): String {
            val bytes = ByteArray(6).also { random.nextBytes(it) }
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /** Lowercase hex MD5 of the UTF-8 bytes of [input]. */
        fun md5(input: String): String =
            MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
