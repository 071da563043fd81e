/*
 * Reply of the backend's `auth` call: the backend JWT, the account's e-mail and the Subsonic
 * credentials to sign in with. Any field may be missing.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("jwt_token") val jwtToken: String? = null,
    val email: String? = null,
    @SerializedName("subsonic_user") val subsonicUser: String? = null,
    @SerializedName("subsonic_pass") val subsonicPass: String? = null
)
