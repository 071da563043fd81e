/*
 * Checks FavoritesMerger's merge of local and server favourites, and OfflineStorage's tracklist
 * cache. For the cache it covers key trimming and alternate ids, fallback past empty entries, DJ
 * and title keys, and eviction down to the newest entries. The cache test writes persisted storage
 * through the test application context, and each step builds on the entries written before it.
 */
package com.example.beatmonkey.crystal.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The favourites merge (local + server) and the offline tracklist cache (keys, skip empty, cap 50). */
@RunWith(AndroidJUnit4::class)
class FavoritesAndTracklistCacheTest {
    /**
     * Only the id, title, DJ and audio vary; an empty audio string means a streamed item.
     */
    private fun item(id: String, title: String, dj: String = "DJ", audio: String = "") =
        LivesetItem(id, title, dj, "", "", 60, "", audio)

    @Test
    fun serverCopyReplacesAStreamedLocalFavouriteButNotADownloadedOne() {
        // l1 is streamed and its title has a trailing space; l2 has a local file.
        val local = listOf(item("l1", "Set A "), item("l2", "Set B", audio = "file:///b.mp3"))
        val server = listOf(item("s9", "set a"), item("s8", "SET B", dj = "dj"), item("s7", "Set C"))
        val (ids, tracks) = FavoritesMerger.mergeFavorites(setOf("l1", "l2", "x"), local, server)
        // s9 takes l1's place because "Set A " and "set a" match; l2 stays, followed by s8, and s7
        // is new.
        assertEquals(listOf("s9", "l2", "s8", "s7"), tracks.map { it.id })
        // The id set holds the merged ids plus the input ids l1 and x, which the merge keeps.
        assertEquals(setOf("s9", "l2", "s8", "s7", "l1", "x"), ids)
    }

    @Test
    fun tracklistCacheFindsBySetAliasOrDjTitleAndKeepsTheNewestFifty() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val tracks = listOf(TracklistTrackResponse(artist = "A", title = "T"))
        val full = TracklistResponse(artist = "DJ X", title = "Fest", tracks = tracks)
        // The primary id has surrounding spaces; the lookups below find it as "set1", so keys are
        // trimmed.
        OfflineStorage.saveTracklistCacheForSet(ctx, full, primarySetId = " set1 ", alternateSetId = "al-1")
        assertEquals(full, OfflineStorage.getCachedTracklistForSet(ctx, primarySetId = "other", alternateSetId = "al-1"))
        // An empty cached list under the first key does not hide a full one under the next.
        OfflineStorage.saveTracklistCache(ctx, "p2", TracklistResponse(artist = "DJ X"))
        // "p2" holds an empty list, so the lookup falls through to "set1" and returns the full
        // tracklist.
        assertEquals(full, OfflineStorage.getCachedTracklistForSet(ctx, primarySetId = "p2", alternateSetId = "set1"))
        // Without ids the DJ and title make the key, except for generic names.
        OfflineStorage.saveTracklistCacheForSet(ctx, full, null, artistName = "DJ X", setTitle = "Fest")
        // Without set ids the key is the DJ and the title joined by "::".
        assertEquals(full, OfflineStorage.getCachedTracklist(ctx, "DJ X::Fest"))
        // A generic DJ name such as "Unknown" yields no key at all.
        assertEquals(emptyList<String>(), OfflineStorage.buildSafeTracklistCacheKeys(null, djName = "Unknown", titleOrFestival = "Fest"))
        // Fifty newer entries evict "set1" while k0 survives, so the cache keeps the newest fifty.
        repeat(50) { OfflineStorage.saveTracklistCache(ctx, "k$it", full) }
        assertNull(OfflineStorage.getCachedTracklist(ctx, "set1"))
        assertEquals(full, OfflineStorage.getCachedTracklist(ctx, "k0"))
    }
}
