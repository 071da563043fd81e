/*
 * Declares Retrofit suspend calls that must run inside a coroutine, each sending its arguments as
 * URL query parameters to a relative Subsonic endpoint and decoding the reply into a root wrapper.
 * Every call is a GET, even those that change server state.
 */
package com.example.beatmonkey.crystal.data

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * API Service for interacting with the Navidrome/Subsonic compatible server.
 */
interface NavidromeApiService {

    @GET("getArtists")
    suspend fun getArtists(): SubsonicResponseRoot

    @GET("getArtist")
    suspend fun getArtist(@Query("id") id: String): SubsonicResponseRoot

    /**
     * The defaults ask for up to 1000 albums in name order, and a null genre is left out of the
     * query string.
     */
    @GET("getAlbumList2")
    suspend fun getAlbumList2(
        @Query("type") type: String = "alphabeticalByName",
        @Query("genre") genre: String? = null,
        @Query("size") size: Int = 1000
    ): SubsonicResponseRoot

    @GET("getAlbum")
    suspend fun getAlbumDetails(
        @Query("id") id: String
    ): SubsonicResponseRoot

    @GET("search3")
    suspend fun search3(
        @Query("query") query: String,
        @Query("albumCount") albumCount: Int = 100,
        @Query("songCount") songCount: Int = 100
    ): SubsonicResponseRoot

    @GET("getStarred")
    suspend fun getStarred(): SubsonicResponseRoot

    /**
     * All three ids are optional and null ones are omitted, so a caller passes only the kind of id
     * it means; unstar takes the same shape.
     */
    @GET("star")
    suspend fun star(
        @Query("id") id: String? = null,
        @Query("albumId") albumId: String? = null,
        @Query("artistId") artistId: String? = null
    ): SubsonicResponseRoot

    @GET("unstar")
    suspend fun unstar(
        @Query("id") id: String? = null,
        @Query("albumId") albumId: String? = null,
        @Query("artistId") artistId: String? = null
    ): SubsonicResponseRoot

    @GET("getSong")
    suspend fun getSong(
        @Query("id") id: String
    ): SubsonicResponseRoot

    @GET("getPlayQueue")
    suspend fun getPlayQueue(): SubsonicResponseRoot

    /**
     * current is dropped from the query when null, while position is always sent.
     */
    @GET("savePlayQueue")
    suspend fun savePlayQueue(
        @Query("id") id: String,
        @Query("current") current: String? = null,
        @Query("position") position: Long
    ): SubsonicResponseRoot

    /**
     * Unlike the other calls, this reply decodes into SharesResponseRoot.
     */
    @GET("getShares")
    suspend fun getShares(): SharesResponseRoot

    @GET("startScan")
    suspend fun startScan(): SubsonicResponseRoot

    /**
     * Same endpoint as getAlbumList2, but defaulting to newest order, size 10000 and no genre
     * filter.
     */
    @GET("getAlbumList2")
    suspend fun getRecentAlbums(
        @Query("type") type: String = "newest",
        @Query("size") size: Int = 10000
    ): SubsonicResponseRoot
}
