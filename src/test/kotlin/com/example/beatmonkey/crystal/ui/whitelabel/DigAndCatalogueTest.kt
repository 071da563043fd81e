package com.example.beatmonkey.crystal.ui.whitelabel

import android.app.Application
import android.provider.Settings
import android.view.MotionEvent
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
import com.example.beatmonkey.crystal.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The WhiteLabel shell's Dig and Catalogue tabs and the DJ pages, run from MainActivity as a user runs them (J5, J6, J8, J9). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DigAndCatalogueTest {
    private var app: AppDriver? = null

    @After fun close() { app?.close() }

    /** Signed in as digger, on Dig. Animations off (a device setting): an indeterminate spinner never lets the looper idle. */
    private fun start(): AppDriver {
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<Application>().contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        return AppDriver().also { app = it; it.waitFor("Dig the crate") }
    }

    private fun roots(v: View): List<ViewRootForTest> = listOfNotNull(v as? ViewRootForTest) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    private fun AppDriver.nodes() = roots(activity.window.decorView).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    private fun SemanticsNode.own() = config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Taps the tab bar's [label] (the selectable node holding it; "Catalogue" is also the catalogue's title). */
    private fun AppDriver.tab(label: String) {
        nodes().first { SemanticsProperties.Selected in it.config && all(it).any { n -> label in n.own() } }
            .config[SemanticsActions.OnClick].action!!()
        idle(1000)
    }

    /** Waits until the playback service's player holds the set [setName] (its album id or one of its songs). */
    private fun AppDriver.awaitPlaying(setName: String) {
        val set = StubServer.state.albumByName(setName)!!
        await("$setName in the player") { service.get().exoPlayer.currentMediaItem?.mediaId?.takeIf { id -> id == set.id || set.songs.any { it.id == id } } }
    }

    @Test
    fun tabsKeepTheirOwnBackStacksBackPopsAndReselectReturnsToTheRoot() {
        val d = start()
        d.tab("Catalogue"); d.waitFor("Search sets")
        d.tap("Amelie Lens"); d.waitFor("Add to record bag")
        d.tab("Dig"); d.waitFor("Dig the crate")
        d.tab("Catalogue"); d.waitFor("Amelie Lens – Time Warp")
        d.back(); d.waitFor("Search sets")
        d.tap("Amelie Lens"); d.waitFor("Add to record bag")
        d.tab("Catalogue"); d.waitFor("Search sets")
        assertFalse("Add to record bag" in d.texts())
    }

    @Test
    fun mergingTwoSelectedDjsMovesTheSourceDjsSetsOnTheBackend() {
        val state = StubServer.state
        val probe = synchronized(state) { state.addAlbum("A. Lens @ Dig Probe 2020", "A. Lens", "", 2020, "", null, listOf("Probe" to 60)) }
        try {
            val d = start()
            d.tab("Catalogue"); d.tap("DJs"); d.waitFor("A. Lens")
            d.longTap("A. Lens"); d.tap("Amelie Lens"); d.tap("Merge")
            d.tap("Amelie Lens"); d.tap("Merge DJs")
            d.await("the merge") { synchronized(state) { probe.artist.takeIf { it == "Amelie Lens" } } }
            assertFalse(synchronized(state) { state.artistNames() }.contains("A. Lens"))
        } finally {
            synchronized(state) { state.albums.remove(probe) }
        }
    }

    @Test
    fun djDetailShowsBioGenresAndSetsAndPlaysOne() {
        val d = start()
        d.scroll(800f); d.tap("Peggy Gou")
        val page = d.waitFor("Berlin-based DJ and producer.")
        assertTrue(page.any { it.contains("House", true) } && "Coachella 2024" in page)
        d.tap("Speel af"); d.awaitPlaying("Peggy Gou @ Coachella 2024")
        d.tap("Coachella 2024"); d.waitFor("Add to record bag")
    }
}
