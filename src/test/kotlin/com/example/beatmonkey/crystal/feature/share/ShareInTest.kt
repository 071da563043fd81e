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
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.example.beatmonkey.crystal.worker.YoutubeDownloadWorker
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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

/** J32: a YouTube link shared into the app becomes a download job on the server, a set in the library and an inbox item. */
@RunWith(AndroidJUnit4::class)
class ShareInTest {
    private var app: AppDriver? = null

    /** A validated network, and WorkManager started afresh for this test's application as the app's start-up provider
     *  starts it on a device (Robolectric runs no content providers; WorkManager keeps its instance in statics). */
    @Before
    fun startWorkManager() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        ShadowApplication.setProcessName(context.packageName) // WorkManager runs work only in the app's default process
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(context, Configuration.Builder().build())
    }

    @After
    fun tearDown() { app?.close() }

    /** Runs the download work the share enqueued for [url] as WorkManager's runner would: the worker made by the
     *  configured factory from the stored work spec, started, its result awaited (Robolectric runs no scheduled work). */
    private fun runEnqueuedDownload(d: AppDriver, url: String): ListenableWorker.Result {
        val wm = WorkManagerImpl.getInstance(d.app)
        val dao = wm.workDatabase.workSpecDao()
        val spec = d.await("the enqueued download") { runBlocking(Dispatchers.IO) {
            dao.getAllUnfinishedWork().mapNotNull { dao.getWorkSpec(it) }
                .firstOrNull { it.workerClassName == YoutubeDownloadWorker::class.java.name && it.input.getString(YoutubeDownloadWorker.KEY_URL) == url } } }
        val params = WorkerParameters(UUID.fromString(spec.id), spec.input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, wm.configuration.workerCoroutineContext, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor), WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        val result = wm.configuration.workerFactory.createWorkerWithDefaultFallback(d.app, spec.workerClassName, params)!!.startWork()
        return d.await("the download worker", 60_000) { result.takeIf { it.isDone }?.get() }
    }

    @Test
    fun aSharedYoutubeLinkBecomesADownloadJobASetAndAnInboxItem() {
        val d = AppDriver().also { app = it }
        d.waitFor("Studio")
        val url = "https://youtu.be/abcDEF12345"
        Robolectric.buildActivity(ShareReceiverActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Watch this set $url")).setup()
        assertEquals(ListenableWorker.Result.success(), runEnqueuedDownload(d, url))
        val job = synchronized(StubServer.state) { StubServer.state.jobs.values.single { it.url == url } }
        assertEquals("completed", job.status)
        assertNotNull(synchronized(StubServer.state) { StubServer.state.albumByName(job.video!!.name) })
        assertTrue(NotificationManager.notifications.value.any { it.type == "youtube_download_complete" })
        assertTrue(PendingDownloadStore.getInstance(d.app).getAllPending().none { it.url == url })
        // The system notification's "Wissen" action clears it through ClearNotificationReceiver.
        val nm = shadowOf(d.app.getSystemService(android.app.NotificationManager::class.java))
        val clear = shadowOf(nm.getNotification(NotificationHelper.NOTIFICATION_ID_COMPLETED).actions.single().actionIntent).savedIntent
        (Class.forName(clear.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(d.app, clear)
        assertNull(nm.getNotification(NotificationHelper.NOTIFICATION_ID_COMPLETED))
    }

    @Test
    fun textWithoutAMediaLinkSchedulesNothing() {
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "listen to https://example.com/set")).setup().get()
        assertEquals("Geen geldige YouTube of SoundCloud link", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertTrue(PendingDownloadStore.getInstance(activity).getAllPending().none { "example.com" in it.url })
    }
}
