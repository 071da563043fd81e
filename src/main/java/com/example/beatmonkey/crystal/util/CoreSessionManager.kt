/*
 * Keeps an auth session (access token, refresh token, owner id and a revoked marker) in
 * SharedPreferences, mirrors the access token into a second store through SessionJwtProjection,
 * refreshes it over HTTP and sends revocation requests on logout. A generation counter plus the
 * in-memory and persisted revoked flags coordinate concurrent work: each suspending path snapshots
 * the generation first and writes credentials only if it is unchanged, so a logout or invalidation
 * that happens meanwhile wins. Three locks split the work: mutex serialises token fetch, refresh
 * and login; stateLock makes each read-check-write of preferences and flags atomic;
 * projectionMutex orders writes to the projection. Invalidated credentials wait in a queue until a
 * later logout sends them to the server.
 */
package com.example.beatmonkey.crystal.util

import android.content.Context
import android.content.SharedPreferences
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Securely manages core server session credentials (access JWT, refresh JWT, owner identity).
 * Implements offline-first session persistence, automatic background refresh,
 * and strict account-identity enforcement to prevent token cross-pollution.
 */
class CoreSessionManager(
	private val securePrefs: SharedPreferences,
	private val jwtProjection: SessionJwtProjection,
	internal val httpClient: OkHttpClient,
	private val baseUrlProvider: () -> String = { DEFAULT_BASE_URL },
	private val nowSecondsProvider: () -> Long = { System.currentTimeMillis() / 1000 },
) {

	// A second copy of the access token. getValidAccessToken falls back to it when the secure copy
	// is missing or when the projected token belongs to a different owner. The defaults (empty
	// cached token, no-op clear) mean an implementation only has to provide the async get and
	// save.
	interface SessionJwtProjection {
		suspend fun getJwtTokenAsync(): String
		suspend fun saveJwtToken(token: String)
		fun getCachedJwtToken(): String = ""
		fun clearJwtTokenInMemory() {}
	}

	// Forwards every projection call unchanged to PreferencesManager.
	class PreferencesManagerJwtProjection(
		private val preferencesManager: com.example.beatmonkey.crystal.data.PreferencesManager,
	) : SessionJwtProjection {
		override suspend fun getJwtTokenAsync(): String = preferencesManager.getJwtTokenAsync()

		override suspend fun saveJwtToken(token: String) {
			preferencesManager.saveJwtToken(token)
		}

		override fun getCachedJwtToken(): String = preferencesManager.getCachedJwtToken()

		override fun clearJwtTokenInMemory() {
			preferencesManager.clearJwtTokenInMemory()
		}
	}

	// Signals that stored credentials cannot be used and the user must log in again; transient
	// failures such as HTTP 429 or other server errors are raised as IOException instead and leave
	// credentials in place.
	class ReauthRequiredException(message: String) : Exception(message)

	// The generation lets a caller later compare against getCurrentGeneration and notice that the
	// session it was handed has since been invalidated.
	data class AuthenticatedSession(
		val ownerId: String,
		val accessToken: String,
		val generation: Long,
	)

	// Used only by getInstance; base URL and clock keep their constructor defaults, and all three
	// HTTP timeouts are 15 seconds.
	private constructor(appContext: Context) : this(
		securePrefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
		jwtProjection = PreferencesManagerJwtProjection(PreferencesManager(appContext)),
		httpClient = OkHttpClient.Builder()
			.connectTimeout(15, TimeUnit.SECONDS)
			.readTimeout(15, TimeUnit.SECONDS)
			.writeTimeout(15, TimeUnit.SECONDS)
			.build(),
	)

	// Held for the whole of getValidAccessToken, network refresh included, and for
	// establishSessionFromLogin, so concurrent callers queue behind one refresh instead of each
	// sending the refresh token; a caller that waited then reads the freshly persisted token.
	private val mutex: Mutex = Mutex()

	/**
	 * Held while [jwtProjection] is written (save/clear).
	 */
	private val projectionMutex: Mutex = Mutex()

	/**
	 * Guards session lifecycle state: invalidation, persistence, and clearing.
	 */
	internal val stateLock = Any()

	/**
	 * Incremented whenever the session is invalidated.
	 * Async work started under one session may only continue while this matches its snapshot.
	 */
	internal val generation = AtomicLong(0)

	// Set on every invalidation path and reset only by establishSessionFromLogin; refresh writes
	// false to the persisted marker but leaves this flag alone, so once set the session stays
	// revoked in this process until a login.
	@Volatile
	internal var sessionInvalidated: Boolean = false

	// generation tags which session the credentials belonged to; logout with an expectedGeneration
	// takes only entries tagged at or below it.
	internal data class PendingRevocation(
		val refreshToken: String?,
		val accessToken: String,
		val generation: Long,
	)

	/** Credentials already cleared locally that still await server-side revocation. */
	private val pendingRevocations = ArrayDeque<PendingRevocation>()

	/**
	 * Synchronously invalidates the session, clears local credentials and queues them
	 * for server-side revocation. Returns the new generation.
	 */
	fun invalidateSession(): Long = synchronized(stateLock) {
		/**
		 * The generation rises exactly once either way; stored credentials, if any, are queued
		 * under the new value, e.g. generation 4 with a stored refresh token queues an entry
		 * tagged 5 and the call returns 5.
		 */
		captureRevocationCandidateLocked()?.let { candidate ->
			pendingRevocations.addLast(
				candidate.copy(generation = generation.incrementAndGet()),
			)
		} ?: generation.incrementAndGet()
		sessionInvalidated = true
		clearLocalSessionLocked()
		/**
		 * Only the in-memory projection copy is dropped here, because saving to the projection is
		 * a suspend call and this method is synchronous; the persisted projection is blanked later
		 * by logout or left as is.
		 */
		jwtProjection.clearJwtTokenInMemory()
		generation.get()
	}

	/** Current session generation; use to detect account switches during async setup. */
	fun getCurrentGeneration(): Long = generation.get()

	// True if either the in-memory flag or the persisted marker is set; the marker outlives the
	// process, so a fresh instance after logout still reports revoked.
	val isSessionRevoked: Boolean
		get() = synchronized(stateLock) { isSessionRevokedLocked() }

	// A blank or missing stored owner counts as no session and yields null.
	fun getActiveOwnerId(): String? = synchronized(stateLock) {
		if (isSessionRevokedLocked()) {
			null
		} else {
			getPersistedOwnerId().takeIf { it.isNotBlank() }
		}
	}

	/**
	 * Returns the current authenticated session, verifying that the token owner matches
	 * the active owner (and [expectedOwnerId], if given).
	 */
	suspend fun awaitValidSession(expectedOwnerId: String? = null): AuthenticatedSession {
		// Snapshot taken before any suspension so the final check can tell whether the session
		// changed while waiting.
		val startGeneration = generation.get()
		if (isSessionRevoked) {
			throw ReauthRequiredException("Session invalidated. Re-authentication required.")
		}

		// May suspend for a network refresh and may itself throw ReauthRequiredException.
		val token = getValidAccessToken()
		val ownerId = getActiveOwnerId()
			?: throw ReauthRequiredException("Active session lacks owner identity")
		// A token with no readable owner claim is accepted as belonging to the stored owner.
		val tokenOwner = extractOwnerIdFromJwt(token)?.takeIf { it.isNotBlank() } ?: ownerId
		if (tokenOwner != ownerId) {
			throw ReauthRequiredException("Session owner mismatch")
		}
		if (!expectedOwnerId.isNullOrBlank() && tokenOwner != expectedOwnerId) {
			throw ReauthRequiredException("Session owner mismatch")
		}

		// Rechecked after the suspensions above; a logout during them would otherwise hand out a
		// token from the session that was just ended.
		val currentGeneration = generation.get()
		if (currentGeneration != startGeneration || isSessionRevoked) {
			throw ReauthRequiredException("Session invalidated while awaiting valid token")
		}
		return AuthenticatedSession(tokenOwner, token, currentGeneration)
	}

	/** Same as [getCurrentGeneration]. */
	fun currentSessionGeneration(): Long = generation.get()

	/**
	 * Establishes a new session from an already-verified access token.
	 * Persists secure credentials and syncs the JWT projection before API calls proceed.
	 */
	suspend fun establishSessionFromLogin(accessToken: String): Result<String> {
		// Snapshot taken before waiting for mutex, so an invalidation while queued makes the login
		// fail rather than overwrite the logout.
		val startGeneration = generation.get()
		return mutex.withLock {
			withContext(Dispatchers.IO) {
				val ownerId = extractOwnerIdFromJwt(accessToken)
				if (ownerId == null) {
					return@withContext Result.failure<String>(ReauthRequiredException("Login token lacks owner identity"))
				}

				// Check and write share one stateLock block so no invalidation can slip between
				// them.
				val persisted = synchronized(stateLock) {
					if (generation.get() != startGeneration) {
						false
					} else {
						sessionInvalidated = false
						// A null refresh token leaves KEY_REFRESH_TOKEN untouched, so a login by
						// itself stores no new refresh token.
						persistLocalSessionLocked(accessToken, null, ownerId)
						true
					}
				}
				if (!persisted) {
					return@withContext Result.failure<String>(ReauthRequiredException("Session invalidated during login"))
				}

				// If the generation moved after the persist above, the projection write is skipped
				// but the result is still success.
				persistProjectionIfGenerationMatches(accessToken, startGeneration)
				Result.success(ownerId)
			}
		}
	}

	/**
	 * Logs in with username and password.
	 */
	suspend fun loginWithPassword(username: String, password: String): Result<String> = withContext(Dispatchers.IO) {
		// Runs on the IO dispatcher; every exception except cancellation is returned as
		// Result.failure rather than thrown.
		try {
			val baseUrl = getBaseUrl()
			val url = "$baseUrl/api/auth/password"
			val payload = JsonObject().apply {
				addProperty("username", username)
				addProperty("password", password)
			}

			val request = Request.Builder()
				.url(url)
				.addHeader(CLIENT_HEADER_KEY, CLIENT_HEADER_VALUE)
				.addHeader("Content-Type", "application/json")
				.post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
				.build()

			// use closes the response; the early returns inside it leave withContext directly with
			// a failure.
			val accessToken = httpClient.newCall(request).execute().use { response ->
				if (response.code == 401 || response.code == 403) {
					// 401 and 403 become ReauthRequiredException, any other non-success code an
					// IOException.
					return@withContext Result.failure(ReauthRequiredException("Invalid credentials"))
				}
				if (!response.isSuccessful) {
					return@withContext Result.failure(IOException("Server returned error during login: HTTP ${response.code}"))
				}

				// An empty or non-object body makes asJsonObject throw, and the outer catch turns
				// that into a failure.
				val bodyString = response.body?.string() ?: ""
				val bodyJson = JsonParser.parseString(bodyString).asJsonObject
				// access_token wins; token is read only when access_token is absent, JSON null or
				// not convertible to a string.
				val token = optString(bodyJson, "access_token").ifEmpty { optString(bodyJson, "token") }

				if (token.isBlank()) {
					return@withContext Result.failure(IllegalStateException("Login response missing access token"))
				}
				token
			}

			// The session endpoint stores the refresh token; on success the access token it
			// returned is handed back, whereas establishSessionFromLogin reports the owner id.
			val establishResult = establishSessionFromLoginBody(accessToken, generation.get())
			if (establishResult.isSuccess) {
				Result.success(establishResult.getOrThrow())
			} else {
				Result.failure(establishResult.exceptionOrNull() ?: IllegalStateException("Session establishment failed"))
			}
		} catch (e: Exception) {
			// Rethrown so that coroutine cancellation propagates instead of becoming a failed
			// Result.
			if (e is CancellationException) throw e
			Result.failure(e)
		}
	}

	/**
	 * Retrieves a valid access JWT. If the local token is missing or expired,
	 * performs an automatic background refresh using the stored refresh token.
	 */
	suspend fun getValidAccessToken(): String {
		val startGeneration = generation.get()
		if (isSessionRevoked) {
			throw ReauthRequiredException("Session invalidated. Re-authentication required.")
		}

		return mutex.withLock {
			// The three values are read in one locked block so they describe the same moment of
			// session state.
			val (secureAccessToken, ownerId, revoked) = synchronized(stateLock) {
				Triple(
					securePrefs.getString(KEY_ACCESS_TOKEN, null),
					getPersistedOwnerId(),
					isSessionRevokedLocked(),
				)
			}

			// A blank owner means no session was established, whatever tokens may remain stored.
			if (revoked || ownerId.isBlank()) {
				throw ReauthRequiredException("No active authenticated session. Re-authentication required.")
			}

			if (generation.get() != startGeneration) {
				throw ReauthRequiredException("Session invalidated while awaiting token lock")
			}

			val projectedToken = jwtProjection.getJwtTokenAsync()
			val projectedOwner = extractOwnerIdFromJwt(projectedToken)

			// The secure token is used unless it is blank or the projection holds a token of
			// another owner; in that case the projected token is chosen and, if unexpired, the
			// owner check below rejects it as an account mismatch.
			val currentToken = if (!secureAccessToken.isNullOrBlank() && (projectedOwner == null || projectedOwner == ownerId)) {
				secureAccessToken
			} else {
				projectedToken
			}

			// Expiry includes the 30 second margin applied by isJwtExpired.
			if (currentToken.isNotBlank() && !isJwtExpired(currentToken)) {
				val currentOwner = extractOwnerIdFromJwt(currentToken)
				// A token without an owner claim passes this check.
				if (currentOwner != null && currentOwner != ownerId) {
					throw ReauthRequiredException("Account mismatch: token owner does not match current session")
				}
				if (generation.get() != startGeneration || isSessionRevoked) {
					throw ReauthRequiredException("Session invalidated during token read")
				}
				return currentToken
			}

			// Reached when no usable unexpired token exists; a revoked session yields null here
			// and so the re-authentication error below.
			val storedRefreshToken = synchronized(stateLock) {
				if (isSessionRevokedLocked()) null else getPersistedRefreshToken()
			}

			if (storedRefreshToken.isNullOrBlank()) {
				throw ReauthRequiredException("Session expired and no refresh token available. Re-authentication required.")
			}

			// Still holding mutex, so other callers wait for this network round trip.
			refreshAccessToken(storedRefreshToken, ownerId, startGeneration)
		}
	}

	// Exchanges the refresh token for a new pair and persists it only if the session generation is
	// unchanged; returns the new access token.
	private suspend fun refreshAccessToken(
		refreshToken: String,
		expectedOwnerId: String?,
		expectedGeneration: Long,
	): String = withContext(Dispatchers.IO) {
		val baseUrl = getBaseUrl()
		val url = "$baseUrl/api/auth/refresh"
		val payload = JsonObject().apply {
			addProperty("refresh_token", refreshToken)
		}

		val request = Request.Builder()
			.url(url)
			.addHeader(CLIENT_HEADER_KEY, CLIENT_HEADER_VALUE)
			.addHeader("Content-Type", "application/json")
			.post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
			.build()

		// 401 or 403 wipes the session when still at the expected generation; 429 and other errors
		// throw IOException and keep the credentials for a later retry.
		httpClient.newCall(request).execute().use { response ->
			if (response.code == 401 || response.code == 403) {
				clearSessionDataIfGeneration(expectedGeneration)
				throw ReauthRequiredException("Refresh token rejected (${response.code}). Re-authentication required.")
			}

			if (response.code == 429) {
				throw IOException("Rate limited by auth refresh endpoint (429)")
			}

			if (!response.isSuccessful) {
				throw IOException("Server returned error during token refresh: HTTP ${response.code}")
			}

			// Parse failures here are not caught and propagate to the caller of
			// getValidAccessToken.
			val bodyString = response.body?.string() ?: ""
			val bodyJson = JsonParser.parseString(bodyString).asJsonObject
			val newAccess = optString(bodyJson, "access_token").ifEmpty { optString(bodyJson, "token") }
			val newRefresh = optString(bodyJson, "refresh_token").takeIf { it.isNotBlank() }

			// A missing access token throws without clearing anything, whereas a missing rotated
			// refresh token below also wipes the session.
			if (newAccess.isBlank()) {
				throw ReauthRequiredException("Invalid server refresh response: missing access token")
			}

			// Every refresh must return a new refresh token; the stored one is always replaced on
			// success.
			if (newRefresh.isNullOrBlank()) {
				clearSessionDataIfGeneration(expectedGeneration)
				throw ReauthRequiredException("Invalid server refresh response: missing rotated refresh token")
			}

			val newOwnerId = extractOwnerIdFromJwt(newAccess)
			// A mismatch counts only when both the expected and the new owner are known.
			if (!expectedOwnerId.isNullOrBlank() && newOwnerId != null && newOwnerId != expectedOwnerId) {
				clearSessionDataIfGeneration(expectedGeneration)
				throw ReauthRequiredException("Owner identity mismatch during token refresh")
			}

			// Falls back to the expected owner, then to empty; an empty stored owner makes the
			// next getValidAccessToken fail its blank-owner check.
			val ownerIdForBinding = newOwnerId ?: expectedOwnerId ?: ""

			// A logout during the network call moved the generation or set the revoked flag, so
			// the new tokens are dropped instead of reviving that session.
			val persisted = synchronized(stateLock) {
				if (generation.get() != expectedGeneration || isSessionRevokedLocked()) {
					false
				} else {
					persistLocalSessionLocked(newAccess, newRefresh, ownerIdForBinding)
					true
				}
			}
			if (!persisted) {
				throw ReauthRequiredException("Session invalidated by logout during refresh")
			}

			persistProjectionIfGenerationMatches(newAccess, expectedGeneration)
			newAccess
		}
	}

	/**
	 * Logs out the active session. Clears all local credentials and optionally
	 * sends a server-side session revocation request.
	 */
	suspend fun logout(revokeOnServer: Boolean = true, expectedGeneration: Long? = null) {
		// Collects queued credentials plus the current ones; the server calls happen only after
		// stateLock is released.
		val toRevoke = mutableListOf<PendingRevocation>()

		val revokedGeneration = synchronized(stateLock) {
			// With an expected generation, queued entries at or below it are taken, e.g. entries
			// tagged 3 and 5 with expectation 4 take only 3; local data is cleared only if the
			// generation still equals the expectation, and the generation is then not incremented.
			if (expectedGeneration != null) {
				val iter = pendingRevocations.iterator()
				while (iter.hasNext()) {
					val pending = iter.next()
					if (pending.generation <= expectedGeneration) {
						toRevoke.add(pending)
						iter.remove()
					}
				}
				if (generation.get() != expectedGeneration) {
					null
				} else {
					captureRevocationCandidateLocked(expectedGeneration)?.let { toRevoke.add(it) }
					sessionInvalidated = true
					clearLocalSessionLocked()
					jwtProjection.clearJwtTokenInMemory()
					expectedGeneration
				}
			} else {
				// Without an expectation every queued entry is taken and the generation is bumped
				// before the current credentials are captured under the new value.
				while (pendingRevocations.isNotEmpty()) {
					toRevoke.add(pendingRevocations.removeFirst())
				}
				val next = generation.incrementAndGet()
				captureRevocationCandidateLocked(next)?.let { toRevoke.add(it) }
				sessionInvalidated = true
				clearLocalSessionLocked()
				jwtProjection.clearJwtTokenInMemory()
				next
			}
		}

		// Used as the bearer for entries whose own access token is blank.
		var livePendingToken = ""
		if (revokedGeneration != null) {
			// The projection is read only when some entry carries an access token and the session
			// is still the revoked one at revokedGeneration.
			if (toRevoke.any { it.accessToken.isNotBlank() } &&
				generation.get() == revokedGeneration &&
				isSessionRevoked
			) {
				livePendingToken = jwtProjection.getJwtTokenAsync()
			}
			// Blanks the persisted projection, but only if no new session started in the meantime.
			clearProjectionIfGenerationMatches(revokedGeneration)
		}

		// Entries already removed from the queue are dropped here without a server call and are
		// not retried later.
		if (!revokeOnServer || toRevoke.isEmpty()) {
			return
		}

		withContext(Dispatchers.IO) {
			revokeSessionTokens(toRevoke, Ref.ObjectRef<String>().apply { element = livePendingToken })
		}
	}

	/** Best-effort server-side revocation of the given credentials; failures are ignored. */
	private fun revokeSessionsOnServer(revocations: List<PendingRevocation>, livePendingToken: String) {
		// One blocking request per entry in order; IOException is ignored, any other exception
		// propagates and skips the remaining entries.
		for (revocation in revocations) {
			// Falls back to the live token; if that is blank too the request carries no
			// Authorization header.
			val bearer = revocation.accessToken.ifBlank { livePendingToken }
			val payload = JsonObject().apply {
				// With no refresh token the body is an empty JSON object.
				revocation.refreshToken?.let { addProperty("refresh_token", it) }
			}

			val builder = Request.Builder()
				.url("${getBaseUrl()}/api/auth/logout")
				.addHeader(CLIENT_HEADER_KEY, CLIENT_HEADER_VALUE)
				.addHeader("Content-Type", "application/json")
			if (bearer.isNotBlank()) {
				builder.addHeader("Authorization", "Bearer $bearer")
			}
			val request = builder
				.post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
				.build()

			try {
				// The response body is closed without being read; status codes are not inspected.
				httpClient.newCall(request).execute().close()
			} catch (_: IOException) {
			}
		}
	}

	// Generation and revoked state are checked under stateLock while projectionMutex is held, so
	// the decision and the write are ordered against other projection writers.
	internal suspend fun persistProjectionIfGenerationMatches(accessToken: String, expectedGeneration: Long) {
		projectionMutex.withLock {
			val shouldSave = synchronized(stateLock) {
				generation.get() == expectedGeneration && !isSessionRevokedLocked()
			}
			if (shouldSave) {
				jwtProjection.saveJwtToken(accessToken)
			}
		}
	}

	private suspend fun clearProjectionIfGenerationMatches(expectedGeneration: Long) {
		projectionMutex.withLock {
			val shouldClear = synchronized(stateLock) {
				// The mirror of the persist check: clearing requires the revoked state, persisting
				// requires its absence.
				generation.get() == expectedGeneration && isSessionRevokedLocked()
			}
			if (shouldClear) {
				jwtProjection.saveJwtToken("")
			}
		}
	}

	// Unlike invalidateSession, nothing is queued for server revocation here.
	private suspend fun clearSessionDataIfGeneration(expectedGeneration: Long) {
		val cleared = synchronized(stateLock) {
			if (generation.get() != expectedGeneration) {
				false
			} else {
				// Bumping the generation makes work started under the old generation fail its
				// later checks.
				generation.incrementAndGet()
				sessionInvalidated = true
				clearLocalSessionLocked()
				jwtProjection.clearJwtTokenInMemory()
				true
			}
		}
		if (!cleared) {
			return
		}

		projectionMutex.withLock {
			// Only the revoked state is checked before blanking; the generation is not compared
			// again.
			val revoked = synchronized(stateLock) { isSessionRevokedLocked() }
			if (revoked) {
				jwtProjection.saveJwtToken("")
			}
		}
	}

	// Access token comes from secure prefs, else the in-memory projection cache, else empty;
	// returns null only when neither a refresh nor an access token exists.
	private fun captureRevocationCandidateLocked(forGeneration: Long = generation.get()): PendingRevocation? {
		val refresh = getPersistedRefreshToken()?.takeIf { it.isNotBlank() }
		val access = securePrefs.getString(KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() }
			?: jwtProjection.getCachedJwtToken().takeIf { it.isNotBlank() }.orEmpty()
		if (refresh == null && access.isBlank()) {
			return null
		}
		return PendingRevocation(
			refreshToken = refresh,
			accessToken = access,
			generation = forGeneration,
		)
	}

	internal fun persistLocalSessionLocked(
		accessToken: String,
		refreshToken: String?,
		ownerId: String,
	) {
		// apply() writes to disk asynchronously but updates the in-memory preferences at once, so
		// reads under stateLock see the new values immediately.
		securePrefs.edit()
			.putString(KEY_ACCESS_TOKEN, accessToken)
			.putString(KEY_OWNER_ID, ownerId)
			.putBoolean(KEY_SESSION_REVOKED, false)
			.apply {
				// This apply block is Kotlin's scope function on the editor, adding the refresh
				// token only when given; the final apply() commits.
				if (refreshToken != null) {
					putString(KEY_REFRESH_TOKEN, refreshToken)
				}
			}
			.apply()
	}

	// Tokens and owner are removed, while the revoked marker is set so the state survives a
	// restart.
	private fun clearLocalSessionLocked() {
		securePrefs.edit()
			.remove(KEY_ACCESS_TOKEN)
			.remove(KEY_REFRESH_TOKEN)
			.remove(KEY_OWNER_ID)
			.putBoolean(KEY_SESSION_REVOKED, true)
			.apply()
	}

	private fun isSessionRevokedLocked(): Boolean {
		return sessionInvalidated || securePrefs.getBoolean(KEY_SESSION_REVOKED, false)
	}

	private fun getPersistedRefreshToken(): String? {
		return securePrefs.getString(KEY_REFRESH_TOKEN, null)
	}

	// A missing key or stored null both yield an empty string.
	private fun getPersistedOwnerId(): String {
		return securePrefs.getString(KEY_OWNER_ID, "") ?: ""
	}

	internal fun getBaseUrl(): String {
		return baseUrlProvider()
	}

	internal fun JsonObject.optString(key: String, fallback: String = ""): String = optString(this, key, fallback)

	// Returns the fallback when the key is absent, holds JSON null, or asString cannot convert the
	// element.
	private fun optString(obj: JsonObject, key: String, fallback: String = ""): String {
		val el = obj.get(key) ?: return fallback
		if (el.isJsonNull) return fallback
		return try {
			el.asString
		} catch (_: Exception) {
			fallback
		}
	}

	// The payload segment is URL-safe Base64 JSON; e.g. exp 1000 is valid at now 969 and expired
	// from 970. Missing exp, fewer than two segments, or any decode or parse error all count as
	// expired.
	fun isJwtExpired(jwt: String): Boolean {
		return try {
			val parts = jwt.split(".")
			if (parts.size < 2) return true
			val payload = String(java.util.Base64.getUrlDecoder().decode(parts[1].trim()), Charsets.UTF_8)
			val json = JsonParser.parseString(payload).asJsonObject
			if (json.has("exp") && !json.get("exp").isJsonNull) {
				val exp = json.get("exp").asLong
				val now = nowSecondsProvider()
				// Treat the token as expired 30 seconds before its exp claim
				now >= (exp - 30)
			} else {
				true
			}
		} catch (_: Exception) {
			true
		}
	}

	// Owner claim priority is sub, then user_id, then email; the first present non-null claim wins
	// even if blank, so sub "" with user_id "u1" yields null rather than "u1".
	fun extractOwnerIdFromJwt(jwt: String): String? {
		return try {
			val parts = jwt.split(".")
			if (parts.size < 2) return null
			val payload = String(java.util.Base64.getUrlDecoder().decode(parts[1].trim()), Charsets.UTF_8)
			val json = JsonParser.parseString(payload).asJsonObject
			when {
				json.has("sub") && !json.get("sub").isJsonNull -> json.get("sub").asString
				json.has("user_id") && !json.get("user_id").isJsonNull -> json.get("user_id").asString
				json.has("email") && !json.get("email").isJsonNull -> json.get("email").asString
				else -> null
			}?.takeIf { it.isNotBlank() }
		} catch (_: Exception) {
			null
		}
	}

	companion object {
		private const val PREFS_NAME = "beatmonkey_auth_secure_prefs"
		const val KEY_ACCESS_TOKEN = "secure_access_token"
		const val KEY_REFRESH_TOKEN = "secure_refresh_token"
		const val KEY_OWNER_ID = "secure_owner_id"
		/** Persisted flag marking the local session as revoked. */
		const val KEY_SESSION_REVOKED = "secure_session_revoked"

		private const val CLIENT_HEADER_KEY = "X-BM-Client"
		private const val CLIENT_HEADER_VALUE = "android"
		private const val DEFAULT_BASE_URL = "https://auth-server.example"

		@Volatile
		private var instance: CoreSessionManager? = null

		/**
		 * Double-checked locking over the volatile field; the application context avoids holding
		 * an activity, and only the first caller's context is used.
		 */
		fun getInstance(context: Context): CoreSessionManager {
			return instance ?: synchronized(this) {
				instance ?: CoreSessionManager(context.applicationContext).also { instance = it }
			}
		}
	}
}
