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
import androidx.work.impl.WorkManagerImpl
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

    @Test
    fun textWithoutAMediaLinkSchedulesNothing() {
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "listen to https://example.com/set")).setup().get()
        assertEquals("Geen geldige YouTube of SoundCloud link", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertTrue(PendingDownloadStore.getInstance(activity).getAllPending().none { "example.com" in it.url })
    }
}
