/*
 * Combines local favorites with the server's list into one id set and one track list, with local
 * order first and new server tracks after. Local tracks whose audioUrl starts with "file:" are
 * kept as they are. Other local tracks may be replaced by a server track matched by id or by
 * normalized title.
 */
package com.example.beatmonkey.crystal.data

import java.util.Locale

object FavoritesMerger {
    fun mergeFavorites(
        localFavoriteIds: Set<String>,
        localFavoriteTracks: List<LivesetItem>,
        serverFavoriteTracks: List<LivesetItem>
    ): Pair<Set<String>, List<LivesetItem>> {
        val serverById = serverFavoriteTracks.associateBy { it.id }
        // Title keys are trimmed and lowercased; when titles repeat, associateBy keeps the last
        // server track.
        val serverByTitle = serverFavoriteTracks.associateBy { it.title.trim().lowercase(Locale.ROOT) }
        val mergedTracks = mutableListOf<LivesetItem>()
        val mergedIds = linkedSetOf<String>()

        // Non-file local tracks are swapped for their server counterpart, matched by id or title
        localFavoriteTracks.forEach { local ->
            val isLocal = local.audioUrl.startsWith("file:")
            val match = serverById[local.id]
                ?: serverByTitle[local.title.trim().lowercase(Locale.ROOT)].takeIf { !isLocal }
            // Replacement happens only when the ids differ, since an id match yields the same id
            // and the local copy is kept. Example: local "Set A " with id l1 and server "set a"
            // with id s9 puts s9 in place of l1.
            if (match != null && !isLocal && local.id != match.id) {
                mergedTracks += match
                mergedIds += match.id
            } else {
                mergedTracks += local
                mergedIds += local.id
            }
        }

        // Server tracks are appended unless already present by id or by title and DJ name
        serverFavoriteTracks.forEach { server ->
            if (mergedTracks.none { existing ->
                    existing.id == server.id ||
                        !existing.audioUrl.startsWith("file:") &&
                        existing.title.trim().equals(server.title.trim(), ignoreCase = true) &&
                        existing.djName.trim().equals(server.djName.trim(), ignoreCase = true)
                }
            ) {
                // A file-based track matches only by id, so a server track sharing its title and
                // DJ is still appended.
                mergedTracks += server
                mergedIds += server.id
            }
        }

        // All server ids and all given local ids join the set even when their tracks were
        // replaced, so the set can hold ids missing from the track list.
        mergedIds += serverFavoriteTracks.map { it.id }
        mergedIds += localFavoriteIds

        // distinctBy keeps the first track per id, dropping repeats such as two local tracks
        // replaced by the same server track.
        return mergedIds to mergedTracks.distinctBy { it.id }
    }
}
