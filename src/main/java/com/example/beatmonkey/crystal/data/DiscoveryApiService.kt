/*
 * Declares the backend's HTTP calls as Retrofit suspend functions. They cover DJ discovery,
 * Navidrome and recording sources, festival logos, tracklist scraping and ID resolution, audio
 * identification, artist and tracklist corrections, bug reports and YouTube downloads. Every path
 * begins with a slash, so it resolves against the host root of the base URL, not below any path
 * the base URL holds. Calls that return a body type throw on non-2xx status. Calls that return
 * Response leave the status check to the caller.
 */
package com.example.beatmonkey.crystal.data

import com.example.beatmonkey.crystal.ui.BugReportRequest
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface DiscoveryApiService {
    @GET("/api/discover/djs")
    suspend fun getDiscoverDJs(): DJListResponse

    /**
     * Retrofit URL-encodes djName before putting it into the path, so spaces and slashes in names
     * stay inside one segment.
     */
    @GET("/api/discover/dj/{djName}")
    suspend fun getDJDetail(@Path("djName") djName: String): DJDetailResponse

    @GET("/api/navidrome/source/{set_id}")
    suspend fun getNavidromeSource(@Path("set_id") setId: String): NavidromeSourceResponse

    /**
     * The festival name is sent as its own form part. The unnamed file part must carry its own
     * Content-Disposition name and filename.
     */
    @Multipart
    @POST("/api/festivals/logo/upload")
    suspend fun uploadFestivalLogo(
        @Part("festival_name") name: okhttp3.RequestBody,
        @Part file: okhttp3.MultipartBody.Part
    ): UploadLogoResponse

    @GET("/api/festivals/logo/{festivalName}")
    suspend fun getFestivalLogo(@Path("festivalName") festivalName: String): FestivalLogoResponse

    /**
     * The full tracklist URL goes in as an encoded query value, not as a path.
     */
    @GET("/api/scrape/tracklist")
    suspend fun getTracklist(@Query("url") tracklistUrl: String): TracklistResponse

    @GET("/api/recording/source")
    suspend fun getRecordingSource(@Query("song_id") songId: String): RecordingSourceResponse

    /**
     * Wrapped in Response, so a failed scan gives a status code instead of an exception.
     */
    @POST("/api/scan")
    suspend fun triggerScan(): retrofit2.Response<com.google.gson.JsonObject>

    /**
     * Sent as form fields. Callers that omit offsetSeconds send 60.
     */
    @POST("/api/identify-by-album")
    @retrofit2.http.FormUrlEncoded
    suspend fun identifyTrackByAlbum(
        @retrofit2.http.Field("album_id") albumId: String,
        @retrofit2.http.Field("offset_seconds") offsetSeconds: Int = 60
    ): IdentifyResponse

    /**
     * A null albumId leaves that part out of the multipart body.
     */
    @Multipart
    @POST("/api/identify")
    suspend fun identifyAudio(
        @Part audio: MultipartBody.Part,
        @Part("album_id") albumId: String? = null,
        @Part("offset_seconds") offsetSeconds: Int = 60
    ): IdentifyResponse

    @GET("/api/artists")
    suspend fun getArtists(): ArtistsResponse

    @GET("/api/navidrome/recent-albums")
    suspend fun getRecentAlbums(
        @Query("limit") limit: Int = 10
    ): RecentAlbumsResponse

    @GET("/api/tracklist/id-tracks")
    suspend fun getIdTracks(@Query("album_id") albumId: String): IdTracksResponse

    /**
     * Everything travels in the query string, and the POST has no body.
     */
    @POST("/api/tracklist/resolve-id")
    suspend fun resolveIdTrack(
        @Query("album_id") albumId: String,
        @Query("track_index") trackIndex: Int,
        @Query("resolved_artist") resolvedArtist: String,
        @Query("resolved_title") resolvedTitle: String
    ): ResolveIdTrackResponse

    /**
     * Wrapped in Response, so a non-2xx or empty spotlight can be handled without catching.
     */
    @GET("/api/spotlight")
    suspend fun getSpotlight(): Response<SpotlightItem>

    @POST("/api/bugreport")
    suspend fun sendBugReport(
        @Body report: BugReportRequest
    ): BugReportResponse

    @POST("/api/admin/merge-artists")
    suspend fun mergeArtists(
        @Body request: MergeArtistsRequest
    ): MergeArtistsResponse

    @retrofit2.http.POST("/api/artist/fix")
    suspend fun fixArtist(
        @retrofit2.http.Header("Authorization") authorization: String,
        @retrofit2.http.Body body: Map<String, @JvmSuppressWildcards Any>
    ): Response<JsonObject>

    /**
     * These query names are camelCase, unlike the snake_case names used by other endpoints.
     */
    @retrofit2.http.POST("/api/tracklist/manual-map")
    suspend fun submitManualTracklist(
        @retrofit2.http.Query("albumName") albumName: String,
        @retrofit2.http.Query("artist") artist: String,
        @retrofit2.http.Query("tracklistUrl") tracklistUrl: String
    ): Response<JsonObject>

    @retrofit2.http.POST("/api/tracklist/report")
    suspend fun reportTracklist(
        @retrofit2.http.Header("Authorization") authorization: String,
        @retrofit2.http.Body body: Map<String, @JvmSuppressWildcards Any>
    ): Response<JsonObject>

    /**
     * Defaults give an mp3 at 192k when the caller passes only the auth header and the url.
     */
    @POST("/api/youtube/download")
    suspend fun downloadYoutube(
        @Header("Authorization") token: String,
        @Query("url") url: String,
        @Query("fmt") fmt: String = "mp3",
        @Query("quality") quality: String = "192k"
    ): com.example.beatmonkey.crystal.data.YoutubeDownloadResponse

    /**
     * Looks up a tracklist URL by album and artist, and throws on non-2xx status.
     */
    @GET("/api/tracklist/resolve")
    suspend fun resolveTracklistUrl(
        @Query("album") setTitle: String,
        @Query("artist") artistName: String
    ): ResolveTracklistResponse
}
