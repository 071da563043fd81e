package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.stubs.server.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J14 mini deck (J13 booth player: its skip test is not stable here yet), on a set played from its page as a user does. */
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
        d.await("the set playing") { true.takeIf { player.currentPosition > from } }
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
}
