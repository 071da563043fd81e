/*
 * Opens link URIs in a running app backed by the stub server, and checks which song the player
 * ends up holding and where playback starts. The opens helper is the shared step: it hands a URI
 * to the driver, then polls until both the view model's current set and the playback service's
 * position match. Every check therefore depends on the stub server's albums, shares and recordings
 * being in place before a link is opened. JUnit builds a new test instance per test, so each test
 * gets its own driver, and tearDown closes it.
 */
package com.example.beatmonkey.crystal

import android.content.ComponentName
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.stubs.server.StubServer
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Opening shared links and MainActivity's link parsing: what each link form opens in the player. */
@RunWith(AndroidJUnit4::class)
class DeepLinksTest {
    /**
     * Created on first use. Each test touches it, so each test starts its own app.
     */
    private val d by lazy { AppDriver() }
    /**
     * A getter, not a stored value: each read asks the provider again for the activity's view
     * model, so it follows whichever activity the driver currently holds.
     */
    private val vm get() = ViewModelProvider(d.activity)[LivesetViewModel::class.java]
    private val amelie = "Amelie Lens @ Time Warp 2023"
    private val charlotte = "Charlotte de Witte @ Awakenings 2024"

    @After
    fun tearDown() = d.close()

    /**
     * Throws if the stub server has no album of that name. song takes the album's first song id,
     * which is what a link to the set is expected to play.
     */
    private fun album(name: String) = StubServer.state.albumByName(name)!!
    private fun song(name: String) = album(name).songs[0].id

    /** Opens [uri] and waits until the player holds [songId] at [atSeconds] or later. */
    private fun opens(uri: String, songId: String, atSeconds: Long = 0) {
        d.open(uri)
        // The label names the link, song and offset, so a timeout shows which form failed. The
        // block stays null until the set id matches and the position in milliseconds reaches
        // atSeconds * 1000; for example, 30 s needs 30000 ms.
        d.await("$uri playing $songId from ${atSeconds}s") {
            vm.currentPlayingSet.value?.takeIf { it.id == songId && d.service.get().exoPlayer.currentPosition >= atSeconds * 1000 }
        }
    }

    @Test
    fun theTracklistSessionCommandOpensThePlayerAndTheTracklist() {
        opens("https://tracks.example/app/set/${album(amelie).id}", song(amelie))
        d.waitFor("NOW ON THE TURNTABLE")
        // Back must close the tracklist sheet. The check that follows then proves the custom
        // command reopened it, rather than finding it still shown.
        d.back()
        assertFalse(d.texts().any { it.startsWith("NOW ON THE TURNTABLE") || it == "IDs" })
        val token = SessionToken(d.app, ComponentName(d.app, PlaybackService::class.java))
        // A separate controller bound to the playback service, acting as an outside client.
        // buildAsync returns a future, which is polled until it is done.
        val future = MediaController.Builder(d.app, token).buildAsync()
        val controller = d.await("a controller") { future.takeIf { it.isDone }?.get() }
        // The command carries empty bundles, so only its action name selects the tracklist.
        controller.sendCustomCommand(SessionCommand(PlaybackService.ACTION_TRACKLIST, Bundle.EMPTY), Bundle.EMPTY)
        d.await("the tracklist sheet") { d.texts().takeIf { "IDs" in it } }
        controller.release()
    }

    @Test
    fun eachLinkFormOpensWhatItNames() {
        // A recording id registered on the stub server for the first Charlotte song. The map write
        // is made under the state object's lock.
        val recording = "bm_" + "fedcba9876543210".repeat(2)
        synchronized(StubServer.state) { StubServer.state.recordings[recording] = song(charlotte) }
        // Uses whichever share the stub server lists first. Its value is the song id that the
        // share link must play.
        val share = StubServer.state.shares.entries.first()
        val a = album(amelie).id
        val c = album(charlotte).id
        // A t query parameter is a start offset in seconds. Here the player must reach 30 s into
        // the Charlotte song.
        opens("https://share.example/recording/$recording?t=30", song(charlotte), 30)
        opens("https://share.example/share/${share.key}", share.value)
        opens("https://tracks.example/app?album=$a", song(amelie))
        // A hash-routed share link also keeps its t offset, here 45 s.
        opens("https://share.example/#/share/${share.key}?t=45", share.value, 45)
        opens("https://tracks.example/app?set=$c", song(charlotte))
        opens("https://tracks.example/#/album/$a?t=20", song(amelie), 20)
        opens("https://tracks.example/#/set/$c", song(charlotte))
        opens("https://tracks.example/#/track/${song(amelie)}", song(amelie))
        // Extra path segments after the id, and the trailing slash on the go path further down,
        // must not change what plays.
        opens("https://tracks.example/app/album/$c/extra", song(charlotte))
        opens("https://tracks.example/app/track/${song(amelie)}", song(amelie))
        opens("https://tracks.example/go/$c/", song(charlotte))
    }

    @Test
    fun aForeignOrMalformedLinkPlaysNothing() {
        // Starts a known set first, so the later checks can show that the bad links left it in
        // place.
        opens("https://tracks.example/app/set/${album(amelie).id}", song(amelie))
        d.open("https://tracks.example/app/link/go")
        d.open("https://go.share.example/listen/not-a-recording")
        // Waits until the latest toast contains the refusal text before checking playback.
        d.await("the refusal") { ShadowToast.getTextOfLatestToast()?.takeIf { it.contains("geen toegang") } }
        // An extra 1500 ms of idle time, so a delayed switch would still show up in the assertions
        // below.
        d.idle(1500)
        // Both the view model's set and the player's media item must still name the first song.
        assertEquals(song(amelie), vm.currentPlayingSet.value?.id)
        assertTrue(d.service.get().exoPlayer.currentMediaItem?.mediaId == song(amelie))
    }
}
