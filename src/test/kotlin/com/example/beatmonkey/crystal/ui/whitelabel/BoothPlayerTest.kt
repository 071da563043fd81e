package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import org.junit.After
import com.example.beatmonkey.crystal.ui.LegacyShellTest.Companion.see
import com.example.beatmonkey.crystal.ui.LegacyShellTest.Companion.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J13 booth player and J14 mini deck, driven from the catalogue as a user plays a set. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp") // tall enough that lists show all their rows
class BoothPlayerTest {
    private val d = AppDriver()
    @After fun close() = d.close()

    private val position get() = d.service.get().exoPlayer.currentPosition

    private fun playAmelieLens() {
        tap(d, "Catalogue"); d.type("Search sets", "Time Warp"); tap(d, "Amelie Lens"); tap(d, "Play")
        d.await("the set playing") { d.service.get().exoPlayer.currentPosition.takeIf { it > 1000 } }
        see(d, "Open player")
    }

    @Test
    fun boothPlayerJumpsAndTracklistSeeksToACue() {
        playAmelieLens()
        tap(d, "Open player")
        val before = position
        tap(d, "+30")
        d.await("+30 s") { (position - before).takeIf { it in 29_000..40_000 } }
        see(d, "Undo jump")
        tap(d, "TRACKLIST · 3")
        tap(d, "Exhale")
        d.await("the cue of Exhale (200 s)") { position.takeIf { it in 200_000..205_000 } }
    }

    @Test
    fun miniDeckPausesAndSkipsBack() {
        playAmelieLens()
        d.await("16 s in") { position.takeIf { it > 16_000 } }
        tap(d, "Pause")
        see(d, "Play")
        d.await("paused") { (!d.service.get().exoPlayer.playWhenReady).takeIf { it } }
        val before = position
        tap(d, "Back 15 seconds")
        d.await("-15 s") { (before - position).takeIf { it in 14_000..16_000 } }
    }
}
