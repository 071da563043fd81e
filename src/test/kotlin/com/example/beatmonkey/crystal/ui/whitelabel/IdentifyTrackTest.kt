package com.example.beatmonkey.crystal.ui.whitelabel

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.stubs.server.StubServer
import com.example.beatmonkey.crystal.worker.IdentifyTrackWorker
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J30: an ID track of a set identified by its offset in the set (notification -> apply). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp") // tall enough that the set page shows all its track rows
class IdentifyTrackTest {
    private lateinit var d: AppDriver

    @Before fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppDriver.startWorkManager()
        d = AppDriver()
    }

    @After fun close() = d.close()

    @Test
    fun byAlbumOffsetTheNotificationsApplyResolvesTheIdOnTheServer() {
        val set = StubServer.state.albumByName("Peggy Gou @ Coachella 2024")!!
        d.waitFor("Catalogue"); d.tap("Catalogue"); d.type("Search sets", "Coachella"); d.waitFor("Peggy Gou"); d.tap("Peggy Gou")
        d.waitFor("Unreleased or unknown track"); d.tap("Unreleased or unknown track")
        d.tap("Recognise")
        d.runWork(d.queuedWork("the queued identify work") { it.workerClassName == IdentifyTrackWorker::class.java.name })
        val notifications = shadowOf(d.app.getSystemService(NotificationManager::class.java))
        val n = d.await("the identify notification") { notifications.allNotifications.firstOrNull { it.channelId == "beatmonkey_track_id" } }
        val apply = n.actions.orEmpty().firstOrNull { it.title.toString() == "Toepassen" } ?: error("no match: ${n.extras}")
        apply.actionIntent.send()
        d.await("the ID resolved on the server") {
            synchronized(StubServer.state) { StubServer.state.tracklistOf(set)!!.tracks[2].takeIf { it.artist == "Peggy Gou" && it.title == "I Go" } }
        }
    }
}
