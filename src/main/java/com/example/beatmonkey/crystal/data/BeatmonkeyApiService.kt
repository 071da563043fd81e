/*
 * Declares the Retrofit endpoints the app calls on the Beatmonkey backend for recent albums,
 * login, track pins, playback stats and favourite moments. Every call is a suspend function that
 * returns Response, so HTTP error statuses come back as unsuccessful responses for the caller to
 * check rather than as exceptions. Calls that need authentication take the full Authorization
 * header value from the caller on every request.
 */
package com.example.beatmonkey.crystal.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface BeatmonkeyApiService {
    @GET("navidrome/recent-albums")
    suspend fun getRecentAlbums(@Query("limit") limit: Int = 10): Response<RecentAlbumsResponse>

    /**
     * Sent without an Authorization header, unlike the pins, stats and favourites calls.
     */
    @POST("auth")
    suspend fun login(@Body body: AuthRequest): Response<AuthResponse>

    @POST("pins")
    suspend fun addPin(@Header("Authorization") authHeader: String, @Body body: PinRequest): Response<GenericApiResponse>

    @GET("pins")
    suspend fun getPins(@Header("Authorization") authHeader: String, @Query("track_id") trackId: String): Response<List<PinItem>>

    @POST("stats/play")
    suspend fun trackPlay(@Header("Authorization") authHeader: String, @Body body: PlayStatRequest): Response<GenericApiResponse>

    /**
     * X-BM-Client defaults to "android", so callers can leave it out; the favourite-moment calls
     * send it the same way.
     */
    @POST("stats/start")
    suspend fun trackStart(
        @Header("Authorization") authHeader: String,
        @Body body: PlaybackStartRequestDto,
        @Header("X-BM-Client") clientHeader: String = "android",
    ): Response<GenericApiResponse>

    /**
     * Paged by limit and offset. The defaults fetch the first 200 items from offset 0, so a caller
     * that wants more must advance offset itself.
     */
    @GET("favorites/moments")
    suspend fun getFavoriteMoments(
        @Header("Authorization") authHeader: String,
        @Query("limit") limit: Int = 200,
        @Query("offset") offset: Int = 0,
        @Header("X-BM-Client") clientHeader: String = "android",
    ): Response<TrackMomentFavoritesPageDto>

    @POST("favorites/moments")
    suspend fun postFavoriteMoment(
        @Header("Authorization") authHeader: String,
        @Body body: TrackMomentFavoriteRequest,
        @Header("X-BM-Client") clientHeader: String = "android",
    ): Response<TrackMomentFavoriteItemDto>

    /**
     * momentKey is put into the URL path, and the body uses the same request type as the POST.
     */
    @PUT("favorites/moments/{momentKey}")
    suspend fun putFavoriteMoment(
        @Header("Authorization") authHeader: String,
        @Path("momentKey") momentKey: String,
        @Body body: TrackMomentFavoriteRequest,
        @Header("X-BM-Client") clientHeader: String = "android",
    ): Response<TrackMomentFavoriteItemDto>

    /**
     * Response<Unit> ignores any body, so success can only be judged from the status code.
     */
    @DELETE("favorites/moments/{momentKey}")
    suspend fun deleteFavoriteMoment(
        @Header("Authorization") authHeader: String,
        @Path("momentKey") momentKey: String,
        @Header("X-BM-Client") clientHeader: String = "android",
    ): Response<Unit>
}
