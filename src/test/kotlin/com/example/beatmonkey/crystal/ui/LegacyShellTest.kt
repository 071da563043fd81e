package com.example.beatmonkey.crystal.ui

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Studio toggle switches to the legacy Crystal shell; its pages, player and notification sheet as a user uses them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp") // tall enough that lists show all their rows
class LegacyShellTest {
    private lateinit var d: AppDriver

    /** Signed in, Studio -> "Classic layout": MainScreen draws the Crystal pages. */
    @Before fun start() {
        d = AppDriver()
        tap("Niet nu"); tap("Studio"); tap("Classic layout")
        d.waitFor("Klassieke weergave")
    }

    @After fun close() {
        runBlocking { NavidromeClient.preferencesManager.setUseLegacyShell(false) }; d.close()
    }

    private fun tap(text: String) { d.waitFor(text); d.tap(text) }
    private fun <T> stub(read: () -> T) = synchronized(StubServer.state) { read() }

    @Test
    fun itsPagesShowAndItsPlayerPinsAMoment() {
        tap("Bibliotheek"); d.waitFor("Zoek DJ"); d.waitFor("Peggy Gou")
        tap("Favorieten"); d.waitFor("JOUW COLLECTIE")
        tap("Ontdek"); tap("Amelie Lens @ Time Warp 2023") // plays it and opens the legacy player
        d.awaitPlayer("the set playing") { d.service.get().exoPlayer.currentMediaItem?.takeIf { d.service.get().exoPlayer.currentPosition > 0 } }
        val pins = stub { StubServer.state.pins.size }
        tap("Hot cue op huidige tijd")
        d.waitFor("HOT CUES")
        assertEquals(pins + 1, stub { StubServer.state.pins.size })
    }

    @Test
    fun aLinkPastedInTheNotificationSheetIsDownloadedByTheServer() {
        tap("Media Downloaden & Meldingen")
        d.type("YouTube URL", "https://www.youtube.com/watch?v=abcDEF12345")
        tap("descarcă pe telefon")
        d.waitFor("YouTube download voltooid")
        assertNotNull(stub { StubServer.state.albumByName("Amelie Lens @ Awakenings 2022") })
    }
}
