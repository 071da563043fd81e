/*
 * Declares two suspend calls: create posts a song id and returns a new recording id, and resolve
 * maps a recording id back to a song id. Both return the raw Retrofit Response, so callers must
 * check the status themselves.
 */
package com.example.beatmonkey.crystal.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ShareIdentityService {
    @POST("share/recordings")
    suspend fun create(
        @Header("Authorization") authorization: String,
        @Body request: ShareRecordingRequest,
    ): Response<ShareRecordingCreated>

    @GET("share/recordings/{id}")
    suspend fun resolve(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): Response<ShareRecordingResolved>
}
