/*
 * Provides one lazily built Retrofit client for the recording-share API, using 10-second connect
 * and read timeouts and Gson to map JSON bodies.
 */
package com.example.beatmonkey.crystal.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Client for the opaque recording-id share service. */
object ShareIdentityClient {
    /**
     * The first access builds the OkHttp client and the service, and later accesses reuse them;
     * Kotlin's default lazy mode synchronizes that first build.
     */
    @get:JvmName("serviceValue")
    val service: ShareIdentityService by lazy {
        Retrofit.Builder()
            .baseUrl("https://go.share.example/api/")
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ShareIdentityService::class.java)
    }

    fun getService(): ShareIdentityService = service
}
