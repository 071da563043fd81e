/*
 * Body of the backend's `auth` call: the Google ID token to exchange.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class AuthRequest(
    @SerializedName("id_token") val idToken: String
)
