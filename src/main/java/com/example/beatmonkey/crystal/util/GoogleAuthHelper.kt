/*
 * STAND-IN for Google sign-in (a sign-in service that cannot run here). It does not talk to Google
 * and produces no real Google ID token: it returns the fixed token [STAND_IN_ID_TOKEN], which only
 * the project's own backend stand-in (stubs/) accepts at its `auth` call.
 */
package com.example.beatmonkey.crystal.util

import android.content.Context

object GoogleAuthHelper {
    const val STAND_IN_ID_TOKEN = "stand-in-google-id-token"

    @Suppress("UNUSED_PARAMETER")
    suspend fun getGoogleIdToken(context: Context): Result<String> = Result.success(STAND_IN_ID_TOKEN)
}
