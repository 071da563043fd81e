/*
 * Runs three set-page flows from the catalogue against the stub server: mapping a tracklist link
 * to a set, a tracklist report that is held until the set's artist casing is saved, and sharing a
 * set. openSet searches by the DJ name's last word, opens the set and returns its AlbumRec from
 * the server state. Tests that change shared stub state undo the change in finally, so later tests
 * see the seeded data.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.stubs.server.AlbumRec
import com.example.beatmonkey.crystal.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The set page, its tracklists and share links, run from the catalogue (and the booth player) as a user does. */
@RunWith(AndroidJUnit4::class)
class SetDetailTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own driver.
     */
    private val d = AppDriver()

    @After fun close() = d.close()

    private fun openSet(dj: String, set: String): AlbumRec {
        d.waitFor("Catalogue") // the sign-in may still run
        d.tap("Catalogue")
        d.type("Search sets", dj.substringAfterLast(" ")) // not the whole name: the field would then match it too
        d.waitFor(dj)
        d.tap(dj)
        // This button showing means the set page has loaded.
        d.waitFor("Add to record bag")
        return StubServer.state.albumByName(set)!!
    }

    /** Scrolls the set page down until [text] shows. */
    private fun scrollTo(text: String) =
        d.await("\"$text\"") { d.texts().any { it.contains(text, true) }.takeIf { it } ?: run { d.scroll(500f); null } }

    @Test fun addATracklistUrlMapsItOnTheBackend() {
        val album = openSet("Charlotte De Wite", "Charlotte De Wite Live @ Tomorrowland 2023")
        // Another set's tracklist link serves as the link to add.
        val url = StubServer.state.tracklistOf(StubServer.state.albumByName("Amelie Lens @ Time Warp 2023")!!)!!.url
        try {
            scrollTo("Add a tracklist")
            d.tap("Add a tracklist")
            d.type("Tracklist link", url)
            d.tap("Add")
            // albumTracklist maps an album id to a pair whose first part is the link.
            d.await("the tracklist mapped to the set") { StubServer.state.albumTracklist[album.id]?.first?.takeIf { it == url } }
        } finally {
            // Runs even when the test fails, so the set is left without the added tracklist.
            synchronized(StubServer.state) { StubServer.state.albumTracklist.remove(album.id) }
        }
    }

    @Test fun aReportBlockedOnTheArtistsCasingSavesTheArtistThenGoesThrough() {
        val state = StubServer.state
        val album = state.albumByName("Amelie Lens @ Time Warp 2023")!!
        // Lowercases the stored artist and notes the report count, so the new report is the one at
        // that index.
        val reports = synchronized(state) { album.artist = "amelie lens"; state.reports.size }
        try {
            openSet("Amelie Lens", album.name)
            d.tap("Play")
            d.waitFor("NOW ON THE TURNTABLE") // the booth player
            d.tap("More")
            d.tap("Report tracklist")
            // "Look again" leads to the artist check; "Save artist" stores the cased name, and
            // only then does the report go through.
            d.tap("Look again")
            d.tap("Save artist")
            // getOrNull yields null until a report past the earlier count exists.
            d.await("the report after the artist fix") { synchronized(state) { state.reports.getOrNull(reports) } }
            // Saving the artist wrote the cased name back to the album record.
            assertEquals("Amelie Lens", album.artist)
        } finally {
            // Restores the seeded artist whatever the outcome.
            synchronized(state) { album.artist = "Amelie Lens" }
        }
    }

    @Test fun sharingASetCreatesARecordingLinkForItsSong() {
        val song = openSet("Amelie Lens", "Amelie Lens @ Time Warp 2023").songs[0].id
        // Recording ids taken before sharing, so only a new one counts.
        val before = synchronized(StubServer.state) { StubServer.state.recordings.keys.toSet() }
        d.tap("Share")
        d.tap("Share from the start")
        val id = d.await("a recording of the set's song") {
            // The first new recording that points at the set's first song.
            synchronized(StubServer.state) { StubServer.state.recordings.entries.firstOrNull { it.key !in before && it.value == song }?.key }
        }
        // The chooser intent carries the shared intent in EXTRA_INTENT.
        val sent = d.await("the share chooser") { shadowOf(d.app).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text must contain the new recording's id.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(id))
    }
}
