/*
 * The backend's Retrofit services (one OkHttp client): [apiService] for the relative calls under
 * `<server>/api/` (auth, pins, stats, favourite moments) and [discoveryApiService] for the calls
 * with absolute `/api/...` paths. The backend is ServerConfig.SERVER_URL. RetrofitClient is the
 * same object under its other name. The helpers add `Bearer ` to the token and turn a non-2xx
 * reply or an exception into a failed Result.
 */
package com.example.beatmonkey.crystal.data

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

typealias RetrofitClient = BeatmonkeyApiClient

object BeatmonkeyApiClient {
    private val okHttpClient by lazy { OkHttpClient.Builder().build() }

    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val apiService: BeatmonkeyApiService by lazy {
        retrofit(ServerConfig.SERVER_URL.trimEnd('/') + "/api/").create(BeatmonkeyApiService::class.java)
    }

    @get:JvmName("discoveryApiServiceValue")
    val discoveryApiService: DiscoveryApiService by lazy {
        retrofit(ServerConfig.SERVER_URL.trimEnd('/') + "/").create(DiscoveryApiService::class.java)
    }

    fun getDiscoveryApiService(): DiscoveryApiService = discoveryApiService

    suspend fun loginWithGoogleToken(idToken: String): Result<AuthResponse> =
        call { apiService.login(AuthRequest(idToken)) }

    suspend fun addPin(token: String, trackId: String, timestampSec: Double, label: String? = null): Result<GenericApiResponse> =
        call { apiService.addPin(bearer(token), PinRequest(trackId, timestampSec, label)) }

    suspend fun getPins(token: String, trackId: String): Result<List<PinItem>> =
        call { apiService.getPins(bearer(token), trackId) }

    suspend fun trackPlay(
        token: String,
        trackId: String,
        durationSec: Long? = null,
        trackTitle: String? = null,
        artist: String? = null,
        listenDurationSec: Double = 0.0,
        listenPositionSec: Double = 0.0,
        completed: Boolean = false,
    ): Result<GenericApiResponse> = call {
        apiService.trackPlay(
            bearer(token),
            PlayStatRequest(trackId, durationSec, trackTitle, artist, listenDurationSec, listenPositionSec, completed),
        )
    }

    suspend fun trackStart(token: String, body: PlaybackStartRequestDto): Result<GenericApiResponse> =
        call { apiService.trackStart(bearer(token), body) }

    private fun bearer(token: String) = if (token.startsWith("Bearer ")) token else "Bearer $token"

    private suspend fun <T> call(request: suspend () -> Response<T>): Result<T> = try {
        val response = request()
        val body = response.body()
        if (response.isSuccessful && body != null) Result.success(body)
        else Result.failure(IOException("HTTP ${response.code()}"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
