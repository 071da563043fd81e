package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.stubs.server.StubServer
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J15: the Studio toggle switches to the legacy Crystal shell; its pages, player and notification sheet as a user uses them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp") // tall enough that lists show all their rows
@OptIn(InternalComposeUiApi::class)
class LegacyShellTest {
    private lateinit var d: AppDriver
    private var recomposers: WindowRecomposerFactory? = null

    /** Signed in, Studio -> "Classic layout": MainScreen draws the Crystal pages. Animations off (a device setting):
     *  endless animations never let the looper idle, nor does a popup's per-frame position poll (it opens with the
     *  bottom sheets), so infinite frame loops are held, as the Compose test rule holds them. */
    @Before fun start() {
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<Application>().contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        recomposers = WindowRecomposerPolicy.getAndSetFactory { it.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation() }) }
        d = AppDriver()
        tap("Niet nu"); tap("Studio"); tap("Classic layout")
        d.waitFor("Klassieke weergave")
    }

    @After fun close() {
        runBlocking { NavidromeClient.preferencesManager.setUseLegacyShell(false) }; d.close()
        recomposers?.let { WindowRecomposerPolicy.setFactory(it) }
    }

    private fun tap(text: String) { d.waitFor(text); d.tap(text) }
    private fun <T> stub(read: () -> T) = synchronized(StubServer.state) { read() }

    @Test
    fun itsPagesShowAndItsPlayerPinsAMoment() {
        tap("Bibliotheek"); d.waitFor("Zoek DJ"); d.waitFor("Peggy Gou")
        tap("Favorieten"); d.waitFor("JOUW COLLECTIE")
        tap("Ontdek"); tap("Amelie Lens @ Time Warp 2023") // plays it and opens the legacy player
        d.await("the set playing") { d.service.get().exoPlayer.currentMediaItem?.takeIf { d.service.get().exoPlayer.currentPosition > 0 } }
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
