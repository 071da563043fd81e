package com.example.beatmonkey.crystal.ui.whitelabel

import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The WhiteLabel shell's Dig and Catalogue tabs and the DJ pages, run from MainActivity as a user runs them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DigAndCatalogueTest {
    private var app: AppDriver? = null

    @After fun close() { app?.close() }

    /** Signed in as digger, on Dig. */
    private fun start(): AppDriver {
        return AppDriver().also { app = it; it.waitFor("Dig the crate") }
    }

    /** Taps the tab bar's [label] (the selectable node holding it; "Catalogue" is also the catalogue's title). */
    private fun AppDriver.tab(label: String) {
        nodes().first { SemanticsProperties.Selected in it.config && all(it).any { n -> label in own(n) } }
            .config[SemanticsActions.OnClick].action!!()
        idle(1000)
    }

    /** Taps the first node showing exactly [label] (a Dig chip: festival crates further down repeat the names; the set
     *  page's Play: the mini deck below repeats it). */
    private fun AppDriver.tapFirst(label: String) {
        var n: SemanticsNode? = nodes().first { label in own(it) }
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
        idle(1000)
    }

    /** A finger on the crate's front sleeve (48dp above the "previous" arrow the crate starts, the sleeve 70dp below
     *  that), dragged [dragDp] to the right over half a second before it lifts (0: a tap); the looper runs between
     *  moves, as frames do, so the crate follows the finger. */
    private fun AppDriver.touchFrontRecord(dragDp: Float = 0f) {
        val dp = activity.resources.displayMetrics.density
        scroll(nodes().last { "Previous record" in own(it) }.boundsInWindow.top - 150 * dp)
        val prev = nodes().last { "Previous record" in own(it) }.boundsInWindow
        val x = activity.window.decorView.width / 2f
        val y = prev.top + (190 - 48) * dp
        val t = android.os.SystemClock.uptimeMillis()
        fun send(action: Int, step: Int) = activity.window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(t, t + step * 50L, action, x + dragDp * dp * step / 10, y, 0))
        send(MotionEvent.ACTION_DOWN, 0)
        if (dragDp != 0f) for (i in 1..10) { send(MotionEvent.ACTION_MOVE, i); idle(100) }
        send(MotionEvent.ACTION_UP, if (dragDp != 0f) 10 else 1)
        idle(1000)
    }

    /** Top of the first node showing exactly [text]. */
    private fun AppDriver.top(text: String) = nodes().first { text in own(it) }.boundsInWindow.top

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
    fun digHomeFiltersTheCrateDragsOpensTheFrontRecordAndPlaysIt() {
        val d = start()
        listOf("SPOTLIGHT", "Peggy Gou @ Coachella 2024", "Notifications").forEach { d.waitFor(it) }
        d.tapFirst("Unsorted"); d.waitFor("This crate is empty")
        d.tapFirst("Surprise me"); d.waitFor("/ 4")
        d.tapFirst("New in"); d.waitFor("001 / 4")
        d.touchFrontRecord(dragDp = 90f); d.waitFor("002 / 4")
        d.touchFrontRecord(); d.waitFor("Charlotte de Witte – Awakenings")
        d.tapFirst("Play"); d.awaitPlaying("Charlotte de Witte @ Awakenings 2024")
        d.tab("Dig"); d.waitFor("On the turntable")
        d.scroll(800f); d.waitFor("Festival crates")
    }

    @Test
    fun catalogueFromDigFiltersSortsSearchesLoadsMoreAndOpensASet() {
        val state = StubServer.state
        val probes = synchronized(state) {
            (1..30).map { state.addAlbum("Zz Probe @ Basement 2021 #$it", "Zz Probe", "", 2021, "2020-01-01T00:00:00Z", null, listOf("Probe" to 4000)) }
        }
        try {
            val d = start()
            d.tapFirst("Coachella"); d.tap("Whole crate →"); d.waitFor("Coachella  ✕")
            assertFalse("Amelie Lens" in d.texts())
            d.tap("Festivals"); d.tap("Time Warp"); d.waitFor("Time Warp  ✕")
            assertFalse("Peggy Gou" in d.texts())
            d.tap("Time Warp  ✕"); d.waitFor("SHOWING 30 OF 34")
            d.scroll(50_000f); d.tap("Fetching more…"); d.scroll(-50_000f); d.waitFor("SHOWING 34 OF 34")
            d.tap("Under 1 h"); d.waitFor("SHOWING 4 OF 4")
            assertTrue(d.top("Peggy Gou") < d.top("Amelie Lens"))
            d.tap("Newest"); d.waitFor("A–Z")
            assertTrue(d.top("Amelie Lens") < d.top("Peggy Gou"))
            d.type("Search sets", "peggy"); d.waitFor("SHOWING 1 OF 1")
            d.tap("DJs"); d.waitFor("House")
            assertFalse("Amelie Lens" in d.texts())
            d.tap("Sets"); d.tap("Peggy Gou"); d.waitFor("Add to record bag")
        } finally {
            synchronized(state) { state.albums.removeAll(probes) }
        }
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
