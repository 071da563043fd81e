/*
 * Exercises the plain functions behind the crate screen. The catalogue is built from recent and
 * discover albums and then filtered. Fling and tap helpers turn gesture values into record indices
 * or actions. A 32-bit FNV-1a hash of an album id picks its vinyl plate. Every helper takes plain
 * values, so the tests pass numbers directly with no UI.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.NavidromeAlbum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Crate catalogue build and filters, crate fling and tap decisions, vinyl plate choice. */
class CrateLogicTest {
    /**
     * a2 appears in both lists.
     */
    private val recent = listOf(
        NavidromeAlbum("a1", "Tomorrowland 2019", artist = "DJ One", coverArtPath = "c", year = 2019),
        NavidromeAlbum("a2", "Living room session", artist = "DJ Two"),
    )
    /**
     * The discover copy of a2, with artist "ignored", must lose to the recent entry.
     */
    private val discover = listOf(
        Album("a2", "", "ignored", null, null, 1, 3600),
        Album("a3", "", "DJ Three", "EDC Las Vegas", null, 1, 5400),
    )

    @Test
    fun catalogueMergesRecentFirstAndDetectsFestivals() {
        val crate = buildDigCrateCatalog(recent, discover)
        // Recent albums come first, and a duplicate id is kept only once.
        assertEquals(listOf("a1", "a2", "a3"), crate.map { it.id })
        // Catalogue numbers count down, so the first of three items gets BM-0003.
        assertEquals(listOf("BM-0003", "BM-0002", "BM-0001"), crate.map { it.catNo })
        // Tomorrowland is taken from the recent album's title, while a3's "EDC Las Vegas" gives
        // EDC.
        assertEquals("Tomorrowland", crate[0].festival)
        assertEquals("DJ Two", crate[1].dj)
        assertNull(crate[1].festival)
        // No cover path gives no artwork URL.
        assertNull(crate[1].artworkUrl)
        assertEquals("EDC", crate[2].festival)
        assertEquals("DJ Three", crate[2].dj)
    }

    @Test
    fun filtersPickFestivalAndUnsortedItems() {
        val crate = buildDigCrateCatalog(recent, discover)
        assertEquals(listOf("a3"), filterCrateItems(crate, DigCrateFilter.Festival("EDC")).map { it.id })
        // Unsorted keeps only the items with no detected festival.
        assertEquals(listOf("a2"), filterCrateItems(crate, DigCrateFilter.Unsorted).map { it.id })
        assertEquals(crate, filterCrateItems(crate, DigCrateFilter.All))
    }

    @Test
    fun flingCarriesAtMostThreeRecordsAndStaysInRange() {
        // From record 5, a strong fling stops at 8, three records on; a fast backward fling from 1
        // clamps to 0, and an empty crate yields 0.
        assertEquals(7, computeCrateFlingTarget(5f, 2000f, 180f, 20))
        assertEquals(8, computeCrateFlingTarget(5f, 60000f, 180f, 20))
        assertEquals(0, computeCrateFlingTarget(1f, -60000f, 180f, 20))
        assertEquals(0, computeCrateFlingTarget(0f, 500f, 180f, 0))
    }

    @Test
    fun tapOpensFrontOrJumpsToPeekingRecord() {
        fun tap(x: Float, y: Float, front: Int = 0) =
            resolveCrateTapAction(x, y, 400f, 600f, 200f, 140f, 74f, 24f, front, 10)
        // A tap at the centre opens the front record, a higher tap jumps two records ahead, and a
        // tap at the far left does nothing.
        assertEquals(CrateTapAction.OpenFront, tap(200f, 200f))
        assertEquals(CrateTapAction.JumpTo(2), tap(200f, 100f))
        assertEquals(CrateTapAction.None, tap(50f, 200f))
        // With the front at 9 of 10 records, there is no record behind to jump to.
        assertEquals(CrateTapAction.None, tap(200f, 100f, front = 9))
    }

    @Test
    fun vinylPlateIsStableFnvHashOfTheAlbumId() {
        // An empty string leaves FNV-1a at its starting value, yet vinylPlateIndex gives null for
        // it.
        assertEquals(0x811C9DC5L, fnv1a32Utf8Unsigned(""))
        assertNull(vinylPlateIndex(""))
        val id = "al-42"
        // The plate index is the unsigned hash modulo VINYL_PLATE_COUNT, and vinylPlateId looks
        // that index up in VINYL_PLATE_IDS.
        assertEquals((fnv1a32Utf8Unsigned(id) % VINYL_PLATE_COUNT).toInt(), vinylPlateIndex(id))
        assertEquals(VINYL_PLATE_IDS[vinylPlateIndex(id)!!], vinylPlateId(id))
    }

    @Test
    fun catalogueTapResumesCurrentPlaysOfflineElseAlbum() {
        val crate = buildDigCrateCatalog(recent, discover)[0]
        val base = CatalogueSetItem(crate, 0, false, false, false, false, false, false, null, false, resumePositionMs = 5000L)
        val offline = com.example.beatmonkey.crystal.data.LivesetItem("a1", "t", "d", "", "", 0, "")
        // An on-deck set that is not playing resumes or expands the current one. A set with an
        // offline track plays it from the 5000 ms resume point. Otherwise album a1 plays from that
        // same point.
        assertEquals(CatalogueSetTapAction.ResumeOrExpandCurrent(true), resolveCatalogueSetTapAction(base.copy(isOnDeck = true), isPlaying = false))
        assertEquals(CatalogueSetTapAction.PlayOfflineTrack(offline, 5000L), resolveCatalogueSetTapAction(base.copy(offlineTrack = offline), false))
        assertEquals(CatalogueSetTapAction.PlayAlbum("a1", 5000L), resolveCatalogueSetTapAction(base, false))
    }
}
