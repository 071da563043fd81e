/*
 * Drives a share intent into ShareReceiverActivity under Robolectric and checks what follows. A
 * YouTube link must lead to queued YoutubeDownloadWorker work, and its effects are then read from
 * StubServer state, NotificationManager.notifications, PendingDownloadStore and the system
 * notification. Text without a media link must only show a toast and finish the activity.
 * startWorkManager runs before each test, and the AppDriver kept in app is closed afterwards.
 */
package com.example.beatmonkey.crystal.feature.share

import android.content.BroadcastReceiver
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.data.NotificationManager
import com.example.beatmonkey.crystal.stubs.server.StubServer
import com.example.beatmonkey.crystal.util.NotificationHelper
import com.example.beatmonkey.crystal.util.PendingDownloadStore
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import com.example.beatmonkey.crystal.worker.YoutubeDownloadWorker
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** A YouTube link shared into the app becomes a download job on the server, a set in the library and an inbox item. */
@RunWith(AndroidJUnit4::class)
class ShareInTest {
    /**
     * Set only by a test that builds an AppDriver, so tearDown closes it when present and does
     * nothing otherwise.
     */
    private var app: AppDriver? = null

    /** A validated network, and WorkManager started afresh for this test's application. */
    @Before
    fun startWorkManager() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // The active network gets internet and validated capabilities before WorkManager starts,
        // so work it schedules sees a connected, validated network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        ShadowApplication.setProcessName(context.packageName) // WorkManager runs work only in the app's default process
        AppDriver.startWorkManager()
    }

    @After
    fun tearDown() { app?.close() }

    @Test
    fun aSharedYoutubeLinkBecomesADownloadJobASetAndAnInboxItem() {
        // Stored in app before any assertion, so tearDown still closes the driver when the test
        // fails.
        val d = AppDriver().also { app = it }
        d.waitFor("Studio")
        val url = "https://youtu.be/abcDEF12345"
        // The link sits inside extra words in EXTRA_TEXT, so the activity must pick the URL out of
        // the text. The worker input is then matched against the bare url.
        Robolectric.buildActivity(ShareReceiverActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Watch this set $url")).setup()
        // Picks the queued work whose class is YoutubeDownloadWorker and whose KEY_URL input
        // equals the link, runs it through the driver and expects success.
        assertEquals(ListenableWorker.Result.success(), d.runWork(d.queuedWork("the enqueued download") {
            it.workerClassName == YoutubeDownloadWorker::class.java.name && it.input.getString(YoutubeDownloadWorker.KEY_URL) == url }))
        // StubServer.state is read under its own lock, and single fails if zero or several jobs
        // carry this url.
        val job = synchronized(StubServer.state) { StubServer.state.jobs.values.single { it.url == url } }
        assertEquals("completed", job.status)
        // The job's video name must match an album the server now holds, which is the set in the
        // library.
        assertNotNull(synchronized(StubServer.state) { StubServer.state.albumByName(job.video!!.name) })
        assertTrue(NotificationManager.notifications.value.any { it.type == "youtube_download_complete" })
        // After success, no pending download for this url may be left in the store.
        assertTrue(PendingDownloadStore.getInstance(d.app).getAllPending().none { it.url == url })
        // The system notification's "Wissen" action clears it through ClearNotificationReceiver.
        val nm = shadowOf(d.app.getSystemService(android.app.NotificationManager::class.java))
        // Takes the completed notification's only action, unwraps its PendingIntent with the
        // Robolectric shadow and reads the broadcast Intent it holds.
        val clear = shadowOf(nm.getNotification(NotificationHelper.NOTIFICATION_ID_COMPLETED).actions.single().actionIntent).savedIntent
        (Class.forName(clear.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(d.app, clear)
        assertNull(nm.getNotification(NotificationHelper.NOTIFICATION_ID_COMPLETED))
    }

    @Test
    fun textWithoutAMediaLinkSchedulesNothing() {
        // No AppDriver is built here, so app stays null and tearDown does nothing.
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "listen to https://example.com/set")).setup().get()
        // The toast text is compared exactly, so any change to the activity's wording breaks this
        // test.
        assertEquals("Geen geldige YouTube of SoundCloud link", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertTrue(PendingDownloadStore.getInstance(activity).getAllPending().none { "example.com" in it.url })
    }
}
