package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The booth player and the mini deck, on a set played from its page as a user does. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp") // tall enough that lists show all their rows
class BoothPlayerTest {
    private lateinit var d: AppDriver
    private val player get() = d.service.get().exoPlayer

    @Before fun start() {
        synchronized(StubServer.state) { StubServer.state.playQueues.remove("digger") } // no set waiting on the deck
        d = AppDriver()
    }

    @After fun close() = d.close()

    private fun click(n: SemanticsNode) {
        var c: SemanticsNode? = n
        while (c != null && SemanticsActions.OnClick !in c.config) c = c.parent
        c!!.config[SemanticsActions.OnClick].action!!()
        d.idle(1000)
    }

    /** Catalogue -> the set's page -> its own Play (or Resume) button, which opens the player; closed again. The player
     *  is then paused from here: Robolectric's audio sink plays as fast as the stand-in streams, so the player buffers
     *  most of the time and the deck's toggle (playing or not) can't be caught playing. */
    private fun playTimeWarp(from: Long) {
        d.waitFor("Niet nu"); d.tap("Niet nu")
        d.tap("Catalogue"); d.type("Search sets", "Time Warp"); d.waitFor("Amelie Lens"); d.tap("Amelie Lens")
        d.waitFor("Add to record bag")
        click(d.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Play" || it.text.startsWith("Resume at") } })
        d.awaitPlayer("the set playing") { true.takeIf { player.currentPosition > from } }
        d.await("paused") { player.pause(); d.idle(1000); true.takeIf { !player.playWhenReady } } // after the start's own commands
        d.waitFor("TRACKLIST · 3"); d.back()
    }

    /** The deck's control described as [cd]. */
    private fun deck(cd: String) = click(d.nodes().last { cd in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() })

    @Test
    fun theDeckSkipsBack15SecondsAndPlays() {
        playTimeWarp(from = 20_000)
        val before = player.currentPosition
        deck("Back 15 seconds")
        d.await("15 s back") { true.takeIf { before - player.currentPosition in 14_000..16_000 } }
        deck("Play")
        d.await("playing again") { true.takeIf { player.playWhenReady } }
    }

    /** The booth opened from the deck, off the set page (its own tracklist would stand under the booth). */
    private fun openBooth() {
        d.back()
        click(d.nodes().last { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Open player" })
        d.waitFor("+30")
    }

    /** The player held paused (here it would play through the set in a second or two, and every booth seek asks it to
     *  play), then the set started from zero from the booth's menu (a set resumed after an earlier test starts
     *  anywhere; once the player has dropped the set, the menu loads it anew and the service resumes it at its saved
     *  position, so the menu is used until the set stands at 0:00). Gives the seeks the player gets from then on. */
    private fun startFromZero(): List<Long> = mutableListOf<Long>().also { seeks ->
        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { if (playWhenReady) player.pause() }
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        })
        d.await("the set at 0:00") {
            d.tap("More"); d.tap("Start from zero")
            true.takeIf { player.currentMediaItem != null && player.currentPosition < 2000 }
        }
        seeks.clear()
    }

    @Test
    fun theBoothJumpsUndoesAndSkipsToTheTracklistsCues() {
        playTimeWarp(from = 20_000)
        openBooth()
        val seeks = startFromZero()
        d.tap("+30"); d.tap("Undo jump")
        d.tap("Next track"); d.tap("Next track"); d.tap("Previous track") // "Exhale" at 200 s, the ID at 400 s, "Exhale"
        assertEquals(listOf(30_000L, 0L, 200_000L, 400_000L, 200_000L), seeks)
    }

    @Test
    fun theTracklistSheetFiltersIdsAndJumpsToACue() {
        playTimeWarp(from = 20_000)
        openBooth()
        val seeks = startFromZero()
        d.tap("TRACKLIST · 3"); d.waitFor("Exhale")
        d.tap("IDs")
        d.await("the ID row alone") { d.texts().takeIf { "Exhale" !in it && "ID – ID" in it } }
        d.tap("ID – ID")
        assertEquals(listOf(400_000L), seeks)
    }

    @Test
    fun theBoothMenuOpensTheSetPage() {
        playTimeWarp(from = 20_000)
        openBooth()
        d.tap("More"); d.tap("Open set")
        d.waitFor("Add to record bag")
        assertTrue("+30" !in d.texts())
    }
}
