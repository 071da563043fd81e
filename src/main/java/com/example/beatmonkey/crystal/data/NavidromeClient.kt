/*
 * Builds and caches the Retrofit service used to talk to a Subsonic-style server, and makes a few
 * standalone calls with it. init must run first because the lateinit context and
 * PreferencesManager back every later lookup of server URL and credentials. getApiService lazily
 * builds one shared OkHttpClient carrying AuthInterceptor, then rebuilds the Retrofit service only
 * when the normalised base URL changes. Each suspend call runs on Dispatchers.IO, times itself,
 * records one DiagnosticsStore event per outcome (OK, FAILED on a non-"ok" status, ERROR on an
 * exception) and returns a Result instead of throwing. getAuthenticatedUrl builds signed query
 * strings directly for callers that need a plain URL, such as cover art.
 */
package com.example.beatmonkey.crystal.data

import android.content.Context
import android.net.Uri
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.Sanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NavidromeClient {
    /**
     * Holds the application context rather than the caller's, so a passed-in Activity is not kept
     * alive by this singleton.
     */
    private lateinit var context: Context
    lateinit var preferencesManager: PreferencesManager
        @JvmName("preferencesManagerValue") get
        private set

    fun getPreferencesManager(): PreferencesManager = preferencesManager
    val apiService: NavidromeApiService @JvmName("apiServiceValue") get() = getApiService()
    val okHttpClient: OkHttpClient @JvmName("okHttpClientValue") get() = getOkHttpClient()

    /**
     * The three cache fields are read and written only inside synchronized(this), so concurrent
     * callers never build two clients or see a service paired with the wrong base URL.
     */
    private var cachedOkHttpClient: OkHttpClient? = null
    private var cachedApiService: NavidromeApiService? = null
    private var cachedBaseUrl: String? = null

    fun init(context: Context) {
        this.context = context.applicationContext
        this.preferencesManager = PreferencesManager(this.context)
    }

    /**
     * The client is built once and never rebuilt; its interceptor receives the PreferencesManager
     * rather than fixed credentials, unlike the one built in testConnection.
     */
    fun getOkHttpClient(): OkHttpClient = synchronized(this) {
        if (cachedOkHttpClient == null) {
            cachedOkHttpClient = OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(preferencesManager))
                .build()
        }
        cachedOkHttpClient!!
    }

    // Cache the ApiService per base URL; rebuilt when the server URL changes
    fun getApiService(): NavidromeApiService = synchronized(this) {
        // The URL is read on every call, so a changed server setting takes effect on the next
        // lookup without calling init again.
        var base = preferencesManager.serverUrl
        if (base.isBlank()) {
            base = "https://navidrome.example"
        }
        val finalBaseUrl = formatRestUrl(base)
        if (cachedApiService == null || cachedBaseUrl != finalBaseUrl) {
            cachedBaseUrl = finalBaseUrl
            cachedApiService = Retrofit.Builder()
                .baseUrl(finalBaseUrl)
                .client(getOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(NavidromeApiService::class.java)
        }
        cachedApiService!!
    }

    internal fun formatRestUrl(baseUrl: String): String {
        var url = baseUrl.trim()
        if (url.isEmpty()) {
            url = "https://navidrome.example"
        }
        if (!url.endsWith("/")) {
            url = "$url/"
        }
        // Checked after the slash is added so an input already ending in "rest" is not doubled.
        if (!url.endsWith("rest/")) {
            url = "${url}rest/"
        }
        return url
    }

    /**
     * Construeert een vooraf-geauthenticeerde URL (token + salt) voor het gegeven endpoint.
     * Geeft een lege string terug als gebruikersnaam of wachtwoord ontbreekt.
     */
    fun getAuthenticatedUrl(endpoint: String, params: Map<String, String> = emptyMap()): String {
        val serverUrlStr = preferencesManager.serverUrl.ifBlank { "https://navidrome.example" }
        val user = preferencesManager.username
        val pass = preferencesManager.password

        // Blank credentials yield "" rather than an unsigned URL; getCoverArtUrl passes that empty
        // string straight on.
        if (user.isBlank() || pass.isBlank()) {
            DebugLogger.log("NavidromeClient", "getAuthenticatedUrl: ontbrekende credentials voor endpoint=$endpoint")
            return ""
        }

        // A fresh salt per call means the token md5(password + salt) changes every time, so two
        // URLs for the same endpoint differ, and the password itself never appears in the query.
        val salt = AuthInterceptor.generateRandomSalt()
        val token = AuthInterceptor.md5(pass + salt)
        val baseUrl = formatRestUrl(serverUrlStr)

        // Fixed Subsonic parameters: user, token, salt, protocol version, client name and JSON
        // response format.
        val queryParams = mutableListOf(
            "u=${Uri.encode(user)}",
            "t=$token",
            "s=$salt",
            "v=1.16.1",
            "c=crystal",
            "f=json"
        )

        // Extra parameters follow the fixed ones in map iteration order, with keys and values
        // percent-encoded.
        params.forEach { (key, value) ->
            queryParams.add("${Uri.encode(key)}=${Uri.encode(value)}")
        }

        // Example: endpoint "getCoverArt" with id "a1" gives the base URL plus
        // "getCoverArt?u=…&t=…&s=…&v=1.16.1&c=crystal&f=json&id=a1&size=300".
        return "$baseUrl$endpoint?${queryParams.joinToString("&")}"
    }

    /** Signed stream URL of a song, or "" without credentials. */
    fun getStreamUrl(songId: String): String = getAuthenticatedUrl("stream", mapOf("id" to songId))

    fun getCoverArtUrl(id: String, size: Int = 300): String {
        // A blank id short-circuits to "" before any credentials are read.
        if (id.isBlank()) return ""
        return getAuthenticatedUrl("getCoverArt", mapOf("id" to id, "size" to size.toString()))
    }

    /**
     * Checks credentials passed in as arguments, not the stored ones: it builds a throwaway client
     * and service from them instead of the cached pair, so neither the caches nor the preferences
     * are touched.
     */
    suspend fun testConnection(serverUrl: String, user: String, pass: String): Result<Unit> = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        try {
            if (user.isBlank() || pass.isBlank()) {
                DiagnosticsStore.recordApiEvent(
                    endpoint = "testConnection",
                    status = "FAILED",
                    latencyMs = System.currentTimeMillis() - startTime,
                    errorMessage = "Ontbrekende inloggegevens"
                )
                return@withContext Result.failure(Exception("Ontbrekende inloggegevens"))
            }

            val authInterceptor = AuthInterceptor(user, pass)
            val client = OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .build()

            val finalBaseUrl = formatRestUrl(serverUrl)

            val retrofit = Retrofit.Builder()
                .baseUrl(finalBaseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            val service = retrofit.create(NavidromeApiService::class.java)

            // Gebruik getRecentAlbums() als testcall
            val response = service.getRecentAlbums(size = 1)

            val duration = System.currentTimeMillis() - startTime
            // Only the literal status "ok" counts as success; any other status becomes FAILED with
            // the server's error message, or a default text when none is given.
            if (response.subsonicResponse.status == "ok") {
                DiagnosticsStore.recordApiEvent(
                    endpoint = "testConnection",
                    status = "OK",
                    latencyMs = duration,
                    statusRaw = response.subsonicResponse.status
                )
                Result.success(Unit)
            } else {
                val msg = response.subsonicResponse.error?.message ?: "Invalide inloggegevens"
                DiagnosticsStore.recordApiEvent(
                    endpoint = "testConnection",
                    status = "FAILED",
                    latencyMs = duration,
                    statusRaw = response.subsonicResponse.status,
                    errorCode = response.subsonicResponse.error?.code,
                    errorMessage = msg
                )
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Network, HTTP and parsing failures all land here; the exception is sanitised for the
            // diagnostics record, but the original is returned to the caller.
            val duration = System.currentTimeMillis() - startTime
            DiagnosticsStore.recordApiEvent(
                endpoint = "testConnection",
                status = "ERROR",
                latencyMs = duration,
                errorMessage = Sanitizer.sanitizeException(e)
            )
            Result.failure(e)
        }
    }

    // Save play queue to server.
    suspend fun savePlayQueue(songId: String, positionMs: Long, albumId: String? = null): Result<Unit> = withContext(Dispatchers.IO) {
         val startTime = System.currentTimeMillis()
         try {
             // Prefer songId; fallback to albumId
             val candidate = if (songId.isNotBlank()) songId else albumId ?: ""
             // albumId is used only when songId is blank; if both are blank or albumId is null,
             // the call fails locally without touching the network.
             if (candidate.isBlank()) {
                 DiagnosticsStore.recordApiEvent(endpoint = "savePlayQueue", status = "FAILED", latencyMs = System.currentTimeMillis() - startTime, errorMessage = "Empty id")
                 return@withContext Result.failure(Exception("Empty id"))
             }
             val api = getApiService()
             // The chosen id is sent both as the queue's id and as the current item, with
             // positionMs as the playback offset.
             val resp = api.savePlayQueue(id = candidate, current = candidate, position = positionMs)
             val duration = System.currentTimeMillis() - startTime
             if (resp.subsonicResponse.status == "ok") {
                 DiagnosticsStore.recordApiEvent(endpoint = "savePlayQueue", status = "OK", latencyMs = duration, statusRaw = resp.subsonicResponse.status)
                 Result.success(Unit)
             } else {
                 val msg = resp.subsonicResponse.error?.message ?: "savePlayQueue mislukt"
                 DiagnosticsStore.recordApiEvent(endpoint = "savePlayQueue", status = "FAILED", latencyMs = duration, statusRaw = resp.subsonicResponse.status, errorCode = resp.subsonicResponse.error?.code, errorMessage = msg)
                 Result.failure(Exception(msg))
             }
         } catch (e: Exception) {
             val duration = System.currentTimeMillis() - startTime
             DiagnosticsStore.recordApiEvent(endpoint = "savePlayQueue", status = "ERROR", latencyMs = duration, errorMessage = Sanitizer.sanitizeException(e))
             Result.failure(e)
         }
     }

    // Get remote play queue
    suspend fun getPlayQueue(): Result<PlayQueue?> = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        try {
            val api = getApiService()
            val resp = api.getPlayQueue()
            val duration = System.currentTimeMillis() - startTime
            if (resp.subsonicResponse.status == "ok") {
                DiagnosticsStore.recordApiEvent(endpoint = "getPlayQueue", status = "OK", latencyMs = duration, statusRaw = resp.subsonicResponse.status)
                // The parsed playQueue is passed through unchanged as the success value.
                Result.success(resp.subsonicResponse.playQueue)
            } else {
                val msg = resp.subsonicResponse.error?.message ?: "getPlayQueue mislukt"
                DiagnosticsStore.recordApiEvent(endpoint = "getPlayQueue", status = "FAILED", latencyMs = duration, statusRaw = resp.subsonicResponse.status, errorCode = resp.subsonicResponse.error?.code, errorMessage = msg)
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startTime
            DiagnosticsStore.recordApiEvent(endpoint = "getPlayQueue", status = "ERROR", latencyMs = duration, errorMessage = Sanitizer.sanitizeException(e))
            Result.failure(e)
        }
    }

}
