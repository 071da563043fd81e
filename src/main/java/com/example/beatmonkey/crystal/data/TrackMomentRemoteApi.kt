/*
 * Remote operations on an owner's moments: upsert returns the server's copy of the snapshot,
 * delete works by moment key, and pages are fetched by limit and offset.
 */
package com.example.beatmonkey.crystal.data

interface TrackMomentRemoteApi {
    suspend fun upsertMoment(ownerId: String, snapshot: TrackMomentSnapshot): Result<TrackMomentSnapshot>
    suspend fun deleteMoment(ownerId: String, momentKey: String): Result<Unit>
    suspend fun fetchMomentsPage(
        ownerId: String,
        limit: Int = 200,
        offset: Int = 0,
    ): Result<TrackMomentFavoritesPage> {
        // By default this returns an empty page that echoes the requested limit and offset, so an
        // implementation that doesn't override it reports no moments.
        return Result.success(
            TrackMomentFavoritesPage(
                emptyList(),
                emptyList(),
                0,
                limit,
                offset,
            )
        )
    }
}
