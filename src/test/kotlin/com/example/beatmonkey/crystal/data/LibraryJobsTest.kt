package com.example.beatmonkey.crystal.data

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.stubs.server.Media
import com.example.beatmonkey.crystal.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The library jobs as a user runs them: offline downloads (J25), track moments (J26), hot cues (J27). */
@RunWith(AndroidJUnit4::class)
class LibraryJobsTest {
    private lateinit var d: AppDriver
    private val state get() = StubServer.state
    private val amelie get() = state.albumByName("Amelie Lens @ Time Warp 2023")!!
    private val sub get() = state.user("digger")!!.sub

    @After
    fun tearDown() {
        if (!::d.isInitialized) return
        d.close()
        runBlocking { NavidromeClient.preferencesManager.setUseLegacyShell(false) } // the shell other tests expect
    }

    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** Lays the windows out now (lazy lists compose their new items on layout) and waits for [text]. */
    private fun see(text: String) = d.await("\"$text\"") { fresh().takeIf { t -> t.any { it == text || it.contains(text, true) } }
    }

    private fun fresh(): List<String> { root(d.activity.window.decorView)?.measureAndLayoutForTest(); return d.texts() }

    private fun tap(text: String) { see(text); d.tap(text) }

    /** Clicks the first button inside the clickable row showing [text] (a track row's "save this track" heart). */
    private fun tapInRow(text: String) {
        see(text)
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        var row = all(root(d.activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
            .last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        while (SemanticsActions.OnClick !in row.config) row = row.parent!!
        all(row).drop(1).first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        d.idle(1500)
    }

    private fun openAmelie() {
        d = AppDriver()
        see("Catalogue"); tap("Catalogue")
        see("Search sets"); d.type("Search sets", "Amelie"); tap("Amelie Lens")
        see("Add to record bag")
    }

    @Test
    fun aDownloadedSetKeepsItsAudioAndCoverAndPlaysFromTheFile() {
        openAmelie()
        tap("Download")
        val song = amelie.songs[0].id
        val audio = d.await("the audio file", 30_000) { OfflineStorage.getDownloadedFile(d.app, song) }
        assertEquals(Media.wavLength(amelie.songs[0].duration), audio.length())
        d.await("the cover file") { OfflineStorage.getDownloadedCoverFile(d.app, song) }
        tap("Play")
        d.await("playback from the file") { d.service.get().exoPlayer.currentMediaItem?.localConfiguration?.uri?.scheme?.takeIf { it == "file" } }
    }

    @Test
    fun aSavedTrackMomentReachesTheBackend() {
        openAmelie()
        if (fresh().none { it == "Exhale" }) d.scroll()
        tapInRow("Exhale")
        d.await("the moment on the backend") {
            synchronized(state) { state.moments[sub]?.values?.firstOrNull { it.get("title")?.asString == "Exhale" && it.get("set_id") != null } }
        }
    }

    @Test
    fun aHotCueAddedInThePlayerListsForThatSet() {
        NavidromeClient.init(ApplicationProvider.getApplicationContext())
        runBlocking { NavidromeClient.preferencesManager.setUseLegacyShell(true) }
        d = AppDriver()
        see("Amelie Lens @ Time Warp 2023"); tap("Amelie Lens @ Time Warp 2023"); d.idle(3000)
        if (fresh().none { it == "Hot cue op huidige tijd" }) tap("Amelie Lens")
        tap("Hot cue op huidige tijd")
        val pin = d.await("the pin on the backend") { synchronized(state) { state.pins.lastOrNull { it.get("user_id").asString == sub } } }
        assertEquals(amelie.songs[0].id, pin.get("track_id").asString)
        see("HOT CUES")
    }
}
