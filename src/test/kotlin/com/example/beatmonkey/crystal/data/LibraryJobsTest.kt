/*
 * Runs the library jobs through AppDriver against StubServer, as a user would. It saves
 * favourites, downloads sets for offline use, saves track moments and adds hot cues, then checks
 * the server state or the files on disk. Tests share StubServer.state, so reads and writes hold
 * its lock, and any star changed is restored in finally. tearDown closes the driver and resets the
 * shell and Wi-Fi download preferences that other tests rely on.
 */
package com.example.beatmonkey.crystal.data

import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.stubs.server.Media
import com.example.beatmonkey.crystal.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The library jobs as a user runs them: favourite sets, offline downloads, track moments, hot cues. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [AppDriver.NetworkDns::class]) // class-wide: networks made in an earlier test keep their shadow
class LibraryJobsTest {
    /**
     * lateinit because the signed-URL test never starts a driver, hence the isInitialized check in
     * tearDown.
     */
    private lateinit var d: AppDriver
    /**
     * Getters read the shared state anew on every access instead of caching it.
     */
    private val state get() = StubServer.state
    private val amelie get() = state.albumByName("Amelie Lens @ Time Warp 2023")!!
    private val sub get() = state.user("digger")!!.sub

    @After
    fun tearDown() {
        if (!::d.isInitialized) return
        d.close()
        runBlocking { // the shell and download setting other tests expect
            NavidromeClient.preferencesManager.setUseLegacyShell(false); NavidromeClient.preferencesManager.setAutoDownloadFavoritesOnWifi(false)
        }
    }

    /**
     * Waits for the text first, so a tap never hits a screen that is still loading.
     */
    private fun tap(text: String) { d.waitFor(text); d.tap(text) }

    /** Clicks the first (else the last) button inside the clickable row showing [text] (a track row's heart). */
    private fun tapInRow(text: String, last: Boolean = false) {
        d.waitFor(text)
        // Takes the last node whose own text contains the label, then climbs to the nearest
        // clickable ancestor, the row.
        var row = d.nodes().last { text in d.own(it) }
        while (SemanticsActions.OnClick !in row.config) row = row.parent!!
        // drop(1) leaves out the first node that all returns, so only the clickable nodes after it
        // are candidates.
        val buttons = d.all(row).drop(1).filter { SemanticsActions.OnClick in it.config }
        (if (last) buttons.last() else buttons.first()).config[SemanticsActions.OnClick].action!!()
        // Idles so the click's effects settle before the test reads state.
        d.idle(1500)
    }

    private fun openAmelie() {
        d = AppDriver()
        tap("Catalogue")
        d.waitFor("Search sets"); d.type("Search sets", "Amelie"); tap("Amelie Lens")
        d.waitFor("Add to record bag")
    }

    @Test
    fun aDownloadedSetKeepsItsAudioAndCoverAndPlaysFromTheFile() {
        openAmelie()
        tap("Download")
        val song = amelie.songs[0].id
        // Waits up to 30 s because the download runs in the background.
        val audio = d.await("the audio file", 30_000) { OfflineStorage.getDownloadedFile(d.app, song) }
        // The stub serves a WAV sized by the song's duration, so the file length confirms a
        // complete download.
        assertEquals(Media.wavLength(amelie.songs[0].duration), audio.length())
        d.await("the cover file") { OfflineStorage.getDownloadedCoverFile(d.app, song) }
        tap("Play")
        // A file URI scheme on the current item shows playback from the download instead of the
        // stream.
        d.await("playback from the file") { d.service.get().exoPlayer.currentMediaItem?.localConfiguration?.uri?.scheme?.takeIf { it == "file" } }
    }

    @Test
    fun aSignedUrlCarriesAnIdWithReservedCharactersWhole() {
        NavidromeClient.init(ApplicationProvider.getApplicationContext())
        // Saved credentials are needed before the client can build a signed URL.
        runBlocking { NavidromeClient.preferencesManager.saveCredentials("https://music.example", "digger", "crate-digger") }
        // The id "a&b c+d" has to come back whole, so &, the space and + are encoded within the id
        // parameter.
        assertEquals("a&b c+d", NavidromeClient.getCoverArtUrl("a&b c+d").toHttpUrl().queryParameter("id"))
    }

    @Test
    fun aSavedTrackMomentReachesTheBackend() {
        openAmelie()
        // Scrolls once if the track row is not on screen yet.
        if (d.texts().none { it == "Exhale" }) d.scroll()
        tapInRow("Exhale")
        d.await("the moment on the backend") {
            // The moment must carry both the track title and a set id.
            synchronized(state) { state.moments[sub]?.values?.firstOrNull { it.get("title")?.asString == "Exhale" && it.get("set_id") != null } }
        }
    }

    @Test
    fun aHotCueAddedInThePlayerListsForThatSet() {
        NavidromeClient.init(ApplicationProvider.getApplicationContext())
        // The legacy shell shows the hot-cue button this test taps.
        runBlocking { NavidromeClient.preferencesManager.setUseLegacyShell(true) }
        d = AppDriver()
        tap("Amelie Lens @ Time Warp 2023"); d.idle(3000)
        // Opens the set's player when the hot-cue button is not showing yet.
        if (d.texts().none { it == "Hot cue op huidige tijd" }) tap("Amelie Lens")
        tap("Hot cue op huidige tijd")
        // Takes the newest pin belonging to this user.
        val pin = d.await("the pin on the backend") { synchronized(state) { state.pins.lastOrNull { it.get("user_id").asString == sub } } }
        assertEquals(amelie.songs[0].id, pin.get("track_id").asString)
        d.waitFor("HOT CUES")
    }

    @Test
    fun aSetPutInTheBagIsStarredFetchedOnWifiAndListedWithTheServersOnes() {
        // Wi-Fi is set before auto-download is enabled, so the fetch can start.
        AppDriver.onWifi()
        NavidromeClient.init(ApplicationProvider.getApplicationContext())
        runBlocking { NavidromeClient.preferencesManager.setAutoDownloadFavoritesOnWifi(true) }
        val peggy = state.albumByName("Peggy Gou @ Coachella 2024")!!
        // The album's original star is kept so finally can restore it for other tests.
        val peggyStar = peggy.starred
        try {
            openAmelie()
            tap("Add to record bag")
            val song = amelie.songs[0]
            d.await("the star on the server") { synchronized(state) { song.starred } }
            d.await("the download on Wi-Fi", 30_000) { OfflineStorage.getDownloadedFile(d.app, song.id) }
            tap("Record Bag"); tap("Sets")
            d.waitFor("Amelie Lens @ Time Warp 2023")
            // last = true taps the row's last button, which unstars an item that is starred only
            // on the server.
            tapInRow("Peggy Gou @ Coachella 2024", last = true) // starred on the server only; its heart unstars it
            // Both the album and every song in it must lose their star.
            d.await("the album's star gone") { synchronized(state) { peggy.starred == null && peggy.songs.all { it.starred == null } }.takeIf { it } }
        } finally {
            synchronized(state) { peggy.starred = peggyStar; amelie.songs[0].starred = null }
        }
    }
}
