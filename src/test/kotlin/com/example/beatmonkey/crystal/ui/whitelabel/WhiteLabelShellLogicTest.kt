/*
 * Unit-tests the white-label shell's pure logic: per-tab back stacks, their bundle round trip, the
 * tracklist report body and the artist check parsed from a 409 body. Each push, pop and selectTab
 * returns a new WhiteLabelBackStacks, which the test assigns back to s.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** Tab back stacks and their saved form; the tracklist report body and its 409 parse. */
class WhiteLabelShellLogicTest {
    @Test
    fun backStacksPushPopAndReselectReturnToRoot() {
        // Two pushes of an equal route give an active stack of size 2.
        var s = WhiteLabelBackStacks().push(WlRoute.SetDetail("a1")).push(WlRoute.SetDetail("a1"))
        assertEquals(2, s.activeStack.size)
        s = s.selectTab(WhiteLabelTab.CATALOGUE).push(WlRoute.DjDetail("Ann"))
        assertEquals(WlRoute.DjDetail("Ann"), s.currentRoute)
        // Back on DIG, that tab's own stack is current again.
        s = s.selectTab(WhiteLabelTab.DIG)
        assertEquals(WlRoute.SetDetail("a1"), s.currentRoute)
        s = s.pop()
        // After one pop nothing more can pop.
        assertFalse(s.canPop)
        // Popping in that state returns an equal state.
        assertEquals(s, s.pop())
        // Selecting the tab that is already active returns it to its root, DigRoot.
        s = s.push(WlRoute.Admin).selectTab(WhiteLabelTab.DIG)
        assertEquals(WlRoute.DigRoot, s.currentRoute)
    }

    @Test
    fun backStacksSurviveTheBundleRoundTrip() {
        val s = WhiteLabelBackStacks().push(WlRoute.SetDetail("a1"))
            .selectTab(WhiteLabelTab.STUDIO).push(WlRoute.BugReport)
        // Written to a bundle list and read back, the stacks compare equal.
        assertEquals(s, restoreBackStacksFromBundleList(s.toBundleList()))
        // A set route with an empty id does not deserialise.
        assertNull(deserializeRoute("set:"))
    }

    @Test
    fun reportBodyNormalisesKindNoteAlbumAndPosition() {
        val body = TracklistReport.body("broken", "  " + "x".repeat(600), " ", "s1", "A", "B", -5)
        // "broken" is not a kind that passes through, and it becomes "missing".
        assertEquals("missing", body["kind"])
        // The note is capped at 500 characters.
        assertEquals(500, (body["note"] as String).length)
        // A blank album id leaves album_id null.
        assertNull(body["album_id"])
        // A position of -5 clamps to 0, stored as a Long.
        assertEquals(0L, body["position_seconds"])
        // "wrong" passes through unchanged.
        assertEquals("wrong", TracklistReport.body("wrong", "", "al", "s", "", "", 3)["kind"])
    }

    @Test
    fun conflictBodyParsesNestedOrTopLevelArtistCheck() {
        val nested = """{"detail":{"code":"artist_unverified","artist_check":{"status":"mismatch","reason":"r",
            "stored_artist":"dj one","effective_artist":"DJ One","suggested":"","candidates":["DJ One"],"ambiguous":[]}}}"""
        // Nested under detail, with code artist_unverified.
        val check = ArtistCheckPayload.parse(nested)!!
        assertEquals("mismatch", check.status)
        // An empty suggested becomes null.
        assertNull(check.suggested)
        assertEquals("Now: dj one · Found: DJ One", check.summary())
        // A top-level artist_check also parses.
        assertEquals("ambiguous", ArtistCheckPayload.parse("""{"artist_check":{"status":"ambiguous"}}""")?.status)
        // Any other code, or text that is not JSON, gives null.
        assertNull(ArtistCheckPayload.parse("""{"detail":{"code":"other","artist_check":{}}}"""))
        assertNull(ArtistCheckPayload.parse("not json"))
    }

    @Test
    fun artistCheckOffersCasingFixOnlyWhenCaseDiffers() {
        val casing = ArtistCheck("mismatch", "", "dj one", "DJ One", null, listOf("DJ One", "DJ 1"), emptyList())
        // The stored and effective names differ only in case.
        assertEquals(true, casing.looksLikeLowercase)
        assertEquals(listOf("DJ One", "DJ 1"), casing.fixSuggestions)
        val other = casing.copy(storedArtist = "Someone Else")
        assertFalse(other.looksLikeLowercase)
        // Equal names get no casing suggestion.
        assertNull(ArtistCheckPayload.casingSuggestion("DJ One", "DJ One"))
    }
}
