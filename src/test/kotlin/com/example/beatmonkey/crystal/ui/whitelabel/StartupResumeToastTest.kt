/*
 * Checks when the startup resume toast model is built from saved playback state and what it holds.
 * It then starts the app with playback_state preferences written directly and taps Resume.
 * buildStartupResumeToastModel returns null whenever no toast is offered. The UI test needs a warm
 * process and saved credentials before it builds the AppDriver.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.stubs.server.StubServer
import com.example.beatmonkey.crystal.ui.SavedPlaybackState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith

/** The startup resume toast: when it is offered, what it offers, and that taking it dismisses it and resumes the set. */
@RunWith(AndroidJUnit4::class)
class StartupResumeToastTest {
    /**
     * The base case is 95 s into a 600 s set, away from both the start and the end.
     */
    private val saved = SavedPlaybackState(albumId = "set-1", albumName = "Live @ Time Warp", artistName = "Amelie Lens",
        durationSeconds = 600, positionSeconds = 95)

    @Test
    fun itIsOfferedOnlyForAnUnfinishedSetThatIsNotPlaying() {
        assertNotNull(buildStartupResumeToastModel(saved))
        assertNull(buildStartupResumeToastModel(saved, isAlreadyPlaying = true))
        assertNull(buildStartupResumeToastModel(saved.copy(albumId = "")))
        // 9 s is too early to offer a resume, while the base case's 95 s is not.
        assertNull(buildStartupResumeToastModel(saved.copy(positionSeconds = 9)))
        assertNull(buildStartupResumeToastModel(saved.copy(positionSeconds = 540))) // the last minute
        // 539 is one second before 600 − 60 = 540, so it is still offered.
        assertNotNull(buildStartupResumeToastModel(saved.copy(positionSeconds = 539)))
        // An unknown duration (0) has no end cut-off, so even 50 000 s is offered.
        assertNotNull(buildStartupResumeToastModel(saved.copy(durationSeconds = 0, positionSeconds = 50_000)))
    }

    @Test
    fun itOffersTheSetAtItsPositionUnderTheDjsNameOrElseTheSetsName() {
        // positionMs is more precise than positionSeconds: 95 500 ms is offered, not 95 000.
        val model = buildStartupResumeToastModel(saved.copy(positionMs = 95_500))!!
        assertEquals("Amelie Lens", model.djLabel)
        assertEquals(95_500L, model.positionMs)
        assertEquals(formatDeckTime(95_500), model.formattedTime)
        assertEquals("set-1", model.set.id)
        // "Unknown DJ" counts as no DJ, so the set's name becomes the label.
        assertEquals("Live @ Time Warp", buildStartupResumeToastModel(saved.copy(artistName = "Unknown DJ"))!!.djLabel)
        // A blank artist and an empty set name leave no label, and then there is no toast.
        assertNull(buildStartupResumeToastModel(saved.copy(artistName = " ", albumName = "")))
    }

    @Test
    fun takingItDismissesItAndResumesTheSetThere() {
        AppDriver().close() // a warm process, as on a device: a cold JVM restores later than the toast's 650 ms look
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The client and the credentials are set up before the driver starts, so the app starts
        // signed in.
        NavidromeClient.init(app)
        runBlocking { NavidromeClient.preferencesManager.saveCredentials("https://music.example", "digger", "crate-digger") }
        val song = StubServer.state.albumByName("Amelie Lens @ Time Warp 2023")!!.songs[0]
        // Writes the keys the saved state is restored from, with position 120 000 ms. commit()
        // writes synchronously, so the values are stored before the app starts.
        app.getSharedPreferences("playback_state", Context.MODE_PRIVATE).edit()
            .putString("albumId", song.id).putString("albumName", song.title).putString("artistName", "Amelie Lens")
            .putLong("durationSeconds", song.duration.toLong()).putLong("positionMs", 120_000)
            .putString("audioUrl", NavidromeClient.getStreamUrl(song.id))
            .putLong("timestamp", System.currentTimeMillis()).commit()
        val d = AppDriver()
        try {
            d.waitFor("Amelie Lens · left off at")
            d.tap("Resume")
            // The "left off at" text must disappear within 2000.
            d.await("the toast dismissed", 2000) { d.texts().takeIf { t -> t.none { it.contains("left off at") } } }
            d.await("the set resumed at 2:00") {
                // The player must reach the saved 120 000 ms.
                d.service.get().exoPlayer.takeIf { it.currentPosition >= 120_000 }
            }
        } finally {
            d.close()
        }
    }
}
