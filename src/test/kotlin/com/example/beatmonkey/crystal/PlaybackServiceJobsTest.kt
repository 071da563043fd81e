/*
 * Runs the whole app under Robolectric against the stub music server and checks the playback
 * service's jobs from start to finish. These cover streaming, playing a downloaded file, per-track
 * session titles, saving positions to preferences and the server play queue, restoring from that
 * queue, serving the library to a media browser, and reporting play stats. withApp gives each test
 * its own driver and closes it even on failure. By default it first removes the stub user's play
 * queue so that nothing is restored. Stub-server state is read and written under a lock on the
 * state object, and waits poll conditions instead of sleeping.
 */
package com.example.beatmonkey.crystal

import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.stubs.server.AlbumRec
import com.example.beatmonkey.crystal.stubs.server.StubServer
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The playback service's jobs, run as a user (set page, deck) or an external controller (media browser) runs them. */
@RunWith(AndroidJUnit4::class)
class PlaybackServiceJobsTest {
    /**
     * Throws if no album has that name.
     */
    private fun set(name: String): AlbumRec = StubServer.state.albumByName(name)!!
    /** Runs the app; [fresh]: no set left on the server's play queue by earlier tests (so none waits on the deck). */
    private fun withApp(fresh: Boolean = true, block: (AppDriver) -> Any?) {
        // Removing this user's queue means the app starts with no set to restore.
        if (fresh) synchronized(StubServer.state) { StubServer.state.playQueues.remove("digger") }
        val d = AppDriver(); try { block(d) } finally { d.close() }
    }

    /** Forgets a position an earlier test left for [songId] (Robolectric plays a set through in seconds); written off
     *  the main thread while the driver runs its looper (blocking the running app's main thread for it hung a run). */
    private fun fromStart(d: AppDriver, songId: String) {
        // The coroutine writes 0 on the IO dispatcher. The await polls until the job completes
        // while the driver keeps the main looper running.
        val write = GlobalScope.launch(Dispatchers.IO) { NavidromeClient.preferencesManager.savePlaybackPosition(songId, 0L) }
        d.await("the position forgotten") { true.takeIf { write.isCompleted } }
    }
    private fun player(d: AppDriver) = d.service.get().exoPlayer
    /**
     * A snapshot of player and screen state, used as the assertion message so that a failure shows
     * what was actually playing.
     */
    private fun dbg(d: AppDriver) = player(d).let { p -> "playing=${p.isPlaying} pos=${p.currentPosition} item=${p.currentMediaItem?.mediaId} " +
        "uri=${p.currentMediaItem?.localConfiguration?.uri} title=${p.mediaMetadata.title} screen=${d.texts()}" }

    /** Catalogue -> search -> the set's page (its [beforePlay] taps) -> the page's own Play / Resume button (not the deck's). */
    private fun playFromSetPage(d: AppDriver, query: String, dj: String, beforePlay: () -> Unit = {}) {
        // Dismisses the startup prompt, searches the catalogue for the set, and opens its page by
        // tapping the DJ's name.
        d.waitFor("Niet nu"); d.tap("Niet nu")
        d.tap("Catalogue"); d.type("Search sets", query); d.waitFor(dj); d.tap(dj)
        d.waitFor("Add to record bag"); beforePlay()
        // Takes the first node whose text is Play or starts with Resume at, then climbs to the
        // nearest ancestor that has a click action. It throws if none has one.
        var n: SemanticsNode? = d.nodes().first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Play" || it.text.startsWith("Resume at") } }
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
        // One second of idle time lets the click start loading the set.
        d.idle(1000)
    }

    @Test
    fun aSetPlayedFromItsPageStreamsFromTheMusicServerAndTheDeckShowsThePosition() = withApp { d ->
        val song = set("Amelie Lens @ Time Warp 2023").songs[0].id
        fromStart(d, song)
        playFromSetPage(d, "Time Warp", "Amelie Lens")
        val p = player(d)
        // Waits until the item has a URI and the position has moved past 0, so the URI checked is
        // the one actually playing.
        val uri = d.awaitPlayer("the set streaming") { p.currentMediaItem?.localConfiguration?.uri?.toString()?.takeIf { p.currentPosition > 0 } }
        assertTrue(dbg(d), uri.startsWith("https://music.example/rest/stream") && "id=$song" in uri)
        // Matches a deck line such as Amelie Lens @ ... · 1:23 and rejects one ending in 0:00,
        // which proves the position advanced.
        d.await("a position on the deck") { d.texts().firstOrNull { Regex("Amelie Lens @ .* · \\d+:\\d\\d$").matches(it) && !it.endsWith(" 0:00") } }
    }

    @Test
    fun aDownloadedSetPlaysFromItsFile() {
        val a = set("Charlotte De Wite Live @ Tomorrowland 2023")
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        // The server and client are started before the app because the download runs first.
        StubServer.start(); NavidromeClient.init(app)
        download(app, a)  // before the start, as a download of an earlier session
        withApp { d ->
            try {
                playFromSetPage(d, "Tomorrowland", "Charlotte De Wite")
                val p = player(d)
                d.awaitPlayer("the set playing") { true.takeIf { p.currentPosition > 0 } }
                // The item's URI must be the downloaded file rather than a stream URL.
                assertEquals(dbg(d), "file://${OfflineStorage.getDownloadedFile(app, a.songs[0].id)}", p.currentMediaItem?.localConfiguration?.uri.toString())
            } finally { OfflineStorage.removeDownloadedTrack(app, a.songs[0].id) }
        }
    }

    /** The set downloaded by the app's offline store (keyed, as the app's sets are, by the set's first song). */
    private fun download(app: Context, a: AlbumRec) = runBlocking {
        // Saves credentials so the client can build the cover and stream URLs for the download.
        NavidromeClient.preferencesManager.saveCredentials("https://music.example", "digger", "crate-digger")
        // The item is keyed by the first song's id; the album id only feeds the cover-art URL.
        OfflineStorage.downloadTrack(app, LivesetItem(a.songs[0].id, a.name, a.artist, a.festival, "${a.year}", a.duration.toLong(),
            NavidromeClient.getCoverArtUrl(a.id), NavidromeClient.getStreamUrl(a.songs[0].id)))
    }

    @Test
    fun theSessionShowsTheTrackOfTheSetsTracklistThatIsPlaying() = withApp { d ->
        val tracklist = StubServer.state.tracklistOf(set("Peggy Gou @ Coachella 2024"))!!
        playFromSetPage(d, "Coachella", "Peggy Gou")  // part 1 (0:00-5:00): no ID track
        val p = player(d)
        d.await("the playing track in the session") {
            // Converts milliseconds to whole seconds and takes the tracklist entry covering that
            // point. The !! fails if no entry covers it.
            val (_, track) = tracklist.trackAt((p.currentPosition / 1000).toInt())!!
            // Passes only once the player is not playing, the title reads artist - title for that
            // entry, and the per-track extras flag is true.
            p.mediaMetadata.title?.toString()?.takeIf { !p.isPlaying && it == "${track.artist} - ${track.title}" &&
                p.mediaMetadata.extras?.getBoolean("wl_is_per_track_metadata") == true }
        }
    }

    @Test
    fun aPausedSetIsSavedLocallyAndOnTheServersPlayQueue() = withApp { d ->
        val a = set("Charlotte de Witte @ Awakenings 2024")
        playFromSetPage(d, "Awakenings", "Charlotte de Witte")
        val p = player(d)
        val controller = MediaController.Builder(d.app, SessionToken(d.app, ComponentName(d.app, PlaybackService::class.java))).buildAsync()
            .let { f -> d.await("a controller") { f.takeIf { it.isDone }?.get() } }
        // More than 12 s must have played, giving the saved value a floor to check against.
        d.awaitPlayer("12 s played") { true.takeIf { p.currentPosition > 12_000 } }
        controller.pause()
        d.await("paused") { true.takeIf { !p.playWhenReady } }
        controller.release()
        // 1500 ms of idle time lets the pause reach the saved position and the stub server's
        // queue.
        d.idle(1500)
        val saved = NavidromeClient.preferencesManager.getPlaybackPosition(a.songs[0].id)
        // The saved position must exceed 12000 ms and be at most 1000 ms behind the player's
        // position.
        assertTrue("saved $saved at ${p.currentPosition}", saved > 12_000 && p.currentPosition - saved in 0..1_000)
        val queue = synchronized(StubServer.state) { StubServer.state.playQueues["digger"]!! }
        // The server queue must hold the first song as current and the same position that was
        // saved locally.
        assertEquals(a.songs[0].id to saved, queue.get("current").asString to queue.get("position").asLong)
    }

    @Test
    fun theServersPlayQueueRestoresItsCurrentSongThoughItsEntriesListAnother() {
        val current = set("Amelie Lens @ Time Warp 2023").songs[0]
        val listed = set("Peggy Gou @ Coachella 2024").songs[0]
        synchronized(StubServer.state) {
            // A queue whose current song belongs to one set while its entry list names a song of
            // another. The app must restore from current.
            StubServer.state.playQueues["digger"] = JsonObject().apply {
                addProperty("current", current.id); addProperty("position", 120_000L); addProperty("changedBy", "crystal")
                add("entry", JsonArray().apply { add(JsonObject().apply { addProperty("id", listed.id); addProperty("title", listed.title) }) })
            }
        }
        // fresh = false keeps this queue, which the default would remove.
        withApp(fresh = false) { d ->
            d.await("the queue's current song restored") {
                // The restored state's albumId is expected to equal the current song's id.
                ViewModelProvider(d.activity)[LivesetViewModel::class.java].savedPlaybackState.value.takeIf { it.albumId == current.id }
            }
        }
    }

    /**
     * Polls the future until it is done and returns the result's value. A null value keeps the
     * poll going.
     */
    private fun <T> got(d: AppDriver, f: ListenableFuture<LibraryResult<T>>): T = d.await("a library result") { f.takeIf { it.isDone }?.get()?.value }

    @Test
    fun anExternalControllerBrowsesGetsAndSearchesTheLibrary() {
        val a = set("Charlotte De Wite Live @ Tomorrowland 2023")
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        StubServer.start(); NavidromeClient.init(app)
        download(app, a) // before the start: blocking the running app's main thread for it hung the test once
        withApp { d ->
            val future = MediaBrowser.Builder(d.app, SessionToken(d.app, ComponentName(d.app, PlaybackService::class.java))).buildAsync()
            val browser = d.await("the browser connected") { future.takeIf { it.isDone }?.get() }
            try {
                val titles = { id: String -> got(d, browser.getChildren(id, 0, 100, null)).map { it.mediaMetadata.title.toString() } }
                // The root's children must come in exactly this order.
                assertEquals(listOf("recent_sets", "favorites", "downloads", "all_sets"),
                    got(d, browser.getChildren(got(d, browser.getLibraryRoot(null)).mediaId, 0, 10, null)).map { it.mediaId })
                val names = StubServer.state.albums.map { it.name }
                assertEquals(names.sorted(), titles("all_sets").sorted())
                assertEquals("Peggy Gou @ Coachella 2024", titles("recent_sets").first())
                // Favorites are expected as the first-song titles of starred albums.
                assertEquals(StubServer.state.albums.filter { it.starred != null }.map { it.songs[0].title }.sorted(), titles("favorites").sorted())
                // Only the set downloaded before the start appears among downloads.
                assertEquals(listOf(a.name), titles("downloads"))
                val peggy = set("Peggy Gou @ Coachella 2024")
                assertEquals(peggy.songs[1].title, got(d, browser.getItem(peggy.songs[1].id)).mediaMetadata.title)
                // search starts the query; getSearchResult then returns the set's name followed by
                // its song titles.
                browser.search("Coachella", null)
                assertEquals(listOf(peggy.name) + peggy.songs.map { it.title },
                    got(d, browser.getSearchResult("Coachella", 0, 50, null)).map { it.mediaMetadata.title.toString() })
            } finally { browser.release(); OfflineStorage.removeDownloadedTrack(d.app, a.songs[0].id) }
        }
    }

    @Test
    fun playingASetReportsItsStartAndLeavingTheAppReportsTheListen() = withApp { d ->
        val song = set("Peggy Gou @ Coachella 2024").songs[0].id
        fromStart(d, song)
        // Counts the entries already recorded, so only starts and plays added after this point are
        // examined.
        val (starts, plays) = synchronized(StubServer.state) { StubServer.state.playStarts.size to StubServer.state.plays.size }
        playFromSetPage(d, "Coachella", "Peggy Gou")
        d.await("stats/start") { synchronized(StubServer.state) { StubServer.state.playStarts.values.drop(starts).firstOrNull { it.get("track_id").asString == song } } }
        d.awaitPlayer("some listening") { true.takeIf { player(d).currentPosition > 5_000 } }
        // Pauses and resumes through the driver's controller. The report of the listen must follow
        // this step.
        d.controller.pause().resume()
        val play = d.await("stats/play") { synchronized(StubServer.state) { StubServer.state.plays.drop(plays).firstOrNull { it.get("track_id").asString == song } } }
        // The reported listen duration must be above zero.
        assertTrue(play.toString(), play.get("listen_duration_seconds").asDouble > 0)
    }
}
