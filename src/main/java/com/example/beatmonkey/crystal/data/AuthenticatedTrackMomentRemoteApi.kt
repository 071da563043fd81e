/*
 * Wraps three favorite-moment calls (page fetch, upsert and delete) behind the remote API
 * interface. Each call first waits for a valid session for the owner, sends its access token as a
 * Bearer header, and then checks that the session manager's generation and active owner still
 * match the session it used. HTTP 401 or 403 becomes ReauthRequiredException, and any other
 * failure becomes IOException. Every exception except cancellation is returned as Result.failure
 * instead of being thrown.
 */
package com.example.beatmonkey.crystal.data

import com.example.beatmonkey.crystal.util.CoreSessionManager
import java.io.IOException
import java.util.concurrent.CancellationException

class AuthenticatedTrackMomentRemoteApi(
    private val sessionManager: CoreSessionManager,
    private val apiService: BeatmonkeyApiService = BeatmonkeyApiClient.apiService,
) : TrackMomentRemoteApi {
    override suspend fun fetchMomentsPage(ownerId: String, limit: Int, offset: Int): Result<TrackMomentFavoritesPage> {
        return try {
            val session = sessionManager.awaitValidSession(ownerId)
            val response = apiService.getFavoriteMoments("Bearer ${session.accessToken}", limit, offset)
            // This check runs after the request because the session can change while the call is
            // in flight. Without it, a response fetched under an old owner or generation would be
            // handed back as if it belonged to the new one.
            if (isSessionStale(session)) {
                throw CoreSessionManager.ReauthRequiredException("Session changed during fetch")
            }

            val responseBody = response.body()
            // A successful status with no body falls through to the else branch, so a 204, for
            // example, is reported as "failed with HTTP 204".
            if (response.isSuccessful && responseBody != null) {
                Result.success(
                    TrackMomentFavoritesPage(
                        responseBody.items.map { it.toTrackMomentSnapshot() },
                        responseBody.moment_keys,
                        responseBody.total,
                        responseBody.limit,
                        responseBody.offset,
                    )
                )
            } else {
                if (response.code() == 401 || response.code() == 403) {
                    throw CoreSessionManager.ReauthRequiredException("Fetch moments rejected with HTTP ${response.code()}")
                }
                throw IOException("Fetch moments page failed with HTTP ${response.code()}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun upsertMoment(ownerId: String, snapshot: TrackMomentSnapshot): Result<TrackMomentSnapshot> {
        return try {
            val session = sessionManager.awaitValidSession(ownerId)
            val response = apiService.postFavoriteMoment("Bearer ${session.accessToken}", snapshot.toRequestDto())
            if (isSessionStale(session)) {
                throw CoreSessionManager.ReauthRequiredException("Session changed during upsert")
            }
            val responseBody = response.body()
            if (response.isSuccessful && responseBody != null) {
                Result.success(responseBody.toTrackMomentSnapshot(snapshot, snapshot.sourceRowIndex))
            } else {
                if (response.code() == 401 || response.code() == 403) {
                    throw CoreSessionManager.ReauthRequiredException("Upsert moment rejected with HTTP ${response.code()}")
                }
                throw IOException("Upsert moment failed with HTTP ${response.code()}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun deleteMoment(ownerId: String, momentKey: String): Result<Unit> {
        return try {
            val session = sessionManager.awaitValidSession(ownerId)
            val response = apiService.deleteFavoriteMoment("Bearer ${session.accessToken}", momentKey)
            if (isSessionStale(session)) {
                throw CoreSessionManager.ReauthRequiredException("Session changed during delete")
            }
            // A 404 counts as deleted.
            if (!response.isSuccessful && response.code() != 404) {
                if (response.code() == 401 || response.code() == 403) {
                    throw CoreSessionManager.ReauthRequiredException("Delete moment rejected with HTTP ${response.code()}")
                }
                throw IOException("Delete moment failed with HTTP ${response.code()}")
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The session is stale if either value moved, for example a session taken at generation 5
     * while the manager is now at 6, or if the active owner differs from the owner the token was
     * issued for.
     */
    private fun isSessionStale(session: CoreSessionManager.AuthenticatedSession): Boolean =
        sessionManager.getCurrentGeneration() != session.generation || sessionManager.getActiveOwnerId() != session.ownerId

    /**
     * Only setId and mediaId pass through trimPythonWhitespace before sending; every other field
     * is copied unchanged.
     */
    private fun TrackMomentSnapshot.toRequestDto(): TrackMomentFavoriteRequest =
        TrackMomentFavoriteRequest(
            moment_key = momentKey,
            set_id = TrackMomentIdentity.trimPythonWhitespace(setId),
            media_id = TrackMomentIdentity.trimPythonWhitespace(mediaId),
            start_seconds = startSeconds,
            artist = artist,
            title = title,
            remix = remix,
            raw_title = rawTitle,
            display_time = displayTime,
            set_title = setTitle,
            dj_name = djName,
        )
}
