/*
 * Seeds the stub server with either a hot-cue pin or a saved track moment for user digger. It then
 * opens the Record Bag tab and checks that the item is listed, plays from its time and, for a
 * moment, can be removed again. Seeding happens under a lock on StubServer.state before bag
 * creates the AppDriver, so the app finds the data when it starts. playing reads the media id and
 * position of the service's player. Each test waits until that id matches the seeded song before
 * it checks the position.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.data.TrackMomentIdentity
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.stubs.server.StubServer
import com.google.gson.JsonObject
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The Record Bag tab: hot cues and saved track moments, with their actions. */
@RunWith(AndroidJUnit4::class)
class RecordBagTest {
    private lateinit var d: AppDriver
    private val state get() = StubServer.state
    /**
     * Pins and moments are both keyed by this sub.
     */
    private val sub get() = state.user("digger")!!.sub
    private val peggy get() = state.albumByName("Peggy Gou @ Coachella 2024")!!
    private val amelie get() = state.albumByName("Amelie Lens @ Time Warp 2023")!!

    @After
    fun tearDown() { if (::d.isInitialized) d.close() }

    private fun tap(text: String) { d.waitFor(text); d.tap(text) }

    /** Clicks the [index]-th unlabelled button (-1: the last) of the clickable row showing [text]. */
    private fun tapInRow(text: String, index: Int) {
        d.waitFor(text)
        // Takes the last node whose text is exactly text, then climbs its parents to the nearest
        // clickable one, which is the row. The !! on parent throws if no ancestor is clickable.
        var row = d.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        while (SemanticsActions.OnClick !in row.config) row = row.parent!!
        // Only clickable nodes count; drop(1) leaves out the first node that d.all returns for the
        // row.
        val buttons = d.all(row).drop(1).filter { SemanticsActions.OnClick in it.config }
        // A negative index counts from the end: with 3 buttons, -1 gives 3 + (-1) = 2. The click
        // action is invoked directly from the semantics rather than by a tap.
        buttons[if (index < 0) buttons.size + index else index].config[SemanticsActions.OnClick].action!!()
        // Gives the click's effects 1500 of idle time before the test goes on.
        d.idle(1500)
    }

    private fun bag(segment: String?) {
        d = AppDriver()
        d.waitFor("Record Bag"); tap("Record Bag")
        // With null the tab's default view stays, which lists the hot cues.
        if (segment != null) tap(segment)
    }

    /**
     * Returns the current media id and the position in milliseconds.
     */
    private fun playing() = d.service.get().exoPlayer.let { it.currentMediaItem?.mediaId to it.currentPosition }

    @Test
    fun hotCuesListThePinsOfTheBaggedSetsAndPlayFromTheCue() {
        val song = peggy.songs[0]
        synchronized(state) {
            // The song is starred so that its set counts as bagged, and the bagged set's pins are
            // what the tab lists.
            song.starred = Instant.now().toString()
            state.pins += JsonObject().apply {
                // The id is one past the current pin count. 90.0 seconds shows as 1:30.
                addProperty("id", state.pins.size + 1); addProperty("user_id", sub); addProperty("track_id", song.id)
                addProperty("timestamp_seconds", 90.0); addProperty("label", "Drop the bass")
            }
        }
        bag(null)
        d.waitFor("Drop the bass"); d.waitFor("1:30")
        // Index 0 is the first clickable control in the cue row, which starts play at the cue.
        tapInRow("Drop the bass", 0)
        val (id, pos) = d.await("the cue playing") { playing().takeIf { it.first == song.id } }
        // 90 s is 90 000 ms; >= allows for playback moving on before the read.
        assertTrue("from $pos ms", pos >= 90_000)
    }

    @Test
    fun savedMomentsShowPlayAndLeaveTheBag() {
        val snap = TrackMomentSnapshot(setId = amelie.songs[0].id, mediaId = amelie.songs[0].id, startSeconds = 200,
            artist = "Farrago", title = "Exhale", displayTime = "3:20", setTitle = amelie.name, djName = "Amelie Lens")
        // The backend entry is keyed by the same key the app computes from this snapshot, so the
        // app can match the entry and remove it.
        val key = TrackMomentIdentity.computeLocalMomentKey(snap)
        synchronized(state) {
            // Moments are held per sub in an insertion-ordered map; getOrPut creates that map for
            // a user's first moment.
            state.moments.getOrPut(sub) { linkedMapOf() }[key] = JsonObject().apply {
                addProperty("moment_key", key); addProperty("set_id", snap.setId); addProperty("media_id", snap.mediaId)
                addProperty("start_seconds", 200); addProperty("artist", "Farrago"); addProperty("title", "Exhale")
                addProperty("display_time", "3:20"); addProperty("set_title", amelie.name); addProperty("dj_name", "Amelie Lens")
                addProperty("status", "active"); addProperty("created_at", Instant.now().toString())
            }
        }
        bag("Tracks")
        d.waitFor("Farrago – Exhale")
        tap("Play from this moment")
        val (_, pos) = d.await("the moment playing") { playing().takeIf { it.first == snap.mediaId } }
        // A start of 200 s means at least 200 000 ms.
        assertTrue("from $pos ms", pos >= 200_000)
        // Playing leaves the bag, so the test goes back and opens Tracks again.
        d.back(); tap("Record Bag"); tap("Tracks")
        tap("Remove from saved tracks")
        // The user's map must exist and no longer hold key.
        d.await("the moment gone from the backend") { synchronized(state) { state.moments[sub]?.takeIf { key !in it } } }
        d.waitFor("No saved tracks yet")
    }
}
