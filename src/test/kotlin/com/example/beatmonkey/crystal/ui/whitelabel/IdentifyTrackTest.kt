/*
 * Drives the app through two ways of identifying an unknown track in a set, and checks that the
 * result reaches the stub server's tracklist. The first path taps Recognise and runs the queued
 * IdentifyTrackWorker by hand. It then picks the notification on the track-ID channel and fires
 * its "Toepassen" action. The second path feeds prepared WAV bytes through the Microphone shadow
 * and confirms the match from the legacy layout's Tracklist screen. Server state is read under a
 * lock on StubServer.state. start must grant notifications and start WorkManager before it builds
 * the AppDriver.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.media.MediaRecorder
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.stubs.server.Media
import com.example.beatmonkey.crystal.stubs.server.StubServer
import com.example.beatmonkey.crystal.util.NotificationHelper
import com.example.beatmonkey.crystal.worker.IdentifyTrackWorker
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/** An ID track of a set identified by its offset in the set (notification -> apply), or by microphone. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp") // tall enough that the set page shows all its track rows
class IdentifyTrackTest {
    /**
     * Built fresh in start for each test and closed in close.
     */
    private lateinit var d: AppDriver

    @Before fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granted before the app starts, so that the notifications this test inspects can be
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Started before the driver exists, so that the work the Recognise tap enqueues lands in a
        // running WorkManager where queuedWork can find it.
        AppDriver.startWorkManager()
        d = AppDriver()
    }

    @After fun close() {
        // The microphone test switches to the classic layout, and that choice is kept in
        // preferences. Resetting it here, before d.close(), keeps later tests from starting in the
        // legacy shell.
        runBlocking { NavidromeClient.preferencesManager.setUseLegacyShell(false) }; d.close()
    }

    @Test
    fun byAlbumOffsetTheNotificationsApplyResolvesTheIdOnTheServer() {
        // Looked up first so the server-side check can read its tracklist; the !! ends the test at
        // once if the set is absent.
        val set = StubServer.state.albumByName("Peggy Gou @ Coachella 2024")!!
        d.waitFor("Catalogue"); d.tap("Catalogue"); d.type("Search sets", "Coachella"); d.waitFor("Peggy Gou"); d.tap("Peggy Gou")
        d.waitFor("Unreleased or unknown track"); d.tap("Unreleased or unknown track")
        d.tap("Recognise")
        // A finished download's notification is up meanwhile; the identify notification for the third track stands beside it.
        NotificationHelper.showDownloadCompletedNotification(d.app, "A download")
        // The job is chosen by its worker class name and run on demand through the driver.
        d.runWork(d.queuedWork("the queued identify work") { it.workerClassName == IdentifyTrackWorker::class.java.name })
        val notifications = shadowOf(d.app.getSystemService(NotificationManager::class.java))
        // Matched by channel rather than by id, because the download notification posted above is
        // live too.
        val n = d.await("the identify notification") { notifications.allNotifications.firstOrNull { it.channelId == "beatmonkey_track_id" } }
        // The download-completed notification must still be there under its own id and channel, so
        // the identify notification did not replace it.
        assertEquals(NotificationHelper.CHANNEL_ID, notifications.getNotification(NotificationHelper.NOTIFICATION_ID_COMPLETED)?.channelId)
        // The apply action is found by its title; if it is missing, the error message dumps the
        // notification's extras.
        val apply = n.actions.orEmpty().firstOrNull { it.title.toString() == "Toepassen" } ?: error("no match: ${n.extras}")
        // Sending the PendingIntent hands the result to the app, and the awaits below then watch
        // for its effects.
        apply.actionIntent.send()
        d.await("the ID resolved on the server") {
            // tracks[2] is the third row; takeIf yields null until both artist and title match.
            synchronized(StubServer.state) { StubServer.state.tracklistOf(set)!!.tracks[2].takeIf { it.artist == "Peggy Gou" && it.title == "I Go" } }
        }
        // takeIf turns false into null, so this waits until no track-ID notification is left.
        d.await("the identify notification cleared") { notifications.allNotifications.none { it.channelId == "beatmonkey_track_id" }.takeIf { it } }
        // The set page, opened again once the receiver is done, shows the applied track.
        d.await("the receiver's toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Track opgeslagen") } }
        d.back(); d.tap("Peggy Gou"); d.waitFor("I Go")
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun byMicrophoneTheLegacyPlayersResolverRecognisesTheTrackAndResolvesTheId() {
        // Only this path records audio, so RECORD_AUDIO is granted here, after start.
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The server's own tracklist object; the final check reads tracks[2] from it directly.
        val tl = StubServer.state.tracklistOf(StubServer.state.albumByName("Amelie Lens @ Time Warp 2023")!!)!!
        // The room plays the set's ID track (cue 6:40): ten seconds of the stand-in's audio from there.
        Microphone.heard = ByteArrayOutputStream().also { Media.writeWav(10, tl.tracks[2].at, { t -> tl.trackAt(t)!!.first }, 0, Media.wavLength(10) - 1, it) }.toByteArray()
        // Each label is awaited, then tapped. Classic layout switches to the legacy shell, whose
        // Ontdek screen leads to the set and its Tracklist.
        for (t in listOf("Studio", "Classic layout", "Ontdek", "Amelie Lens @ Time Warp 2023", "Tracklist")) { d.waitFor(t); d.tap(t) }
        // 6:40 is the ID track's cue; a long tap opens the menu that holds "Audio herkennen".
        d.waitFor("6:40"); d.longTap("6:40")
        d.tap("Audio herkennen")
        // Recognition gets a 60_000 limit; the recognised title must then show.
        d.waitFor("Track geïdentificeerd!", 60_000); d.waitFor("Little Robot")
        // Recordings are cache files named with the id_track_recording_ prefix; none may remain
        // after recognition.
        d.await("the recording deleted") { d.app.cacheDir.listFiles().orEmpty().none { it.name.startsWith("id_track_recording_") }.takeIf { it } }
        d.tap("✓ Gebruik deze track")
        d.await("the ID resolved on the server") {
            synchronized(StubServer.state) { tl.tracks[2].takeIf { it.artist == "Amelie Lens" && it.title == "Little Robot" } }
        }
    }

    /** Stands in for the microphone (a device): a stopped recording holds what the room played, [heard]. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * super.stop() keeps the shadow's own stop handling; after it, the file at outputPath is
         * overwritten with heard.
         */
        @Implementation override fun stop() { super.stop(); File(outputPath).writeBytes(heard) }
        /**
         * Companion state, so it must be set before the recording stops, and it stays set for
         * later tests in the same JVM.
         */
        companion object { var heard = ByteArray(0) }
    }
}
