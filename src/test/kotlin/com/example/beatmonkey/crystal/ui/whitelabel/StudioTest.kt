package com.example.beatmonkey.crystal.ui.whitelabel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.data.NotificationManager
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.data.ScreenrecordBuffer
import com.example.beatmonkey.crystal.data.ScreenshotBuffer
import com.example.beatmonkey.crystal.data.UpdateChecker
import com.example.beatmonkey.crystal.stubs.server.StubServer
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.util.CoreSessionManager
import com.example.beatmonkey.crystal.util.PendingDownloadStore
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The Studio tab (J12) and what starts from it: update check (J33), bug report (J34), festival logos (J35). */
@RunWith(AndroidJUnit4::class)
class StudioTest {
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

    /** Signed in as digger, on the Studio tab, scrolled until [text] shows. */
    private fun studio(text: String = "Studio"): AppDriver = AppDriver().also { d ->
        app = d
        d.waitFor("Studio")
        d.tap("Studio")
        reach(d, text)
    }

    private fun reach(d: AppDriver, text: String) {
        repeat(6) { if (d.texts().any { it == text }) return; d.scroll(400f) }
        d.waitFor(text, 2000)
    }

    @After
    fun tearDown() {
        app?.close()
        StubServer.state.offerUpdate(null)
        ScreenrecordBuffer.isEnabled = false
        ScreenshotBuffer.isEnabled = false
        val prefs = PreferencesManager(app?.app ?: return)
        runBlocking { prefs.setUseLegacyShell(false); prefs.saveThemeId(0); prefs.setAutoDownloadFavoritesOnWifi(false) }
    }

    @Test
    fun paletteWifiAndClassicLayoutAreKept() {
        val d = studio("Midnight Crate")
        d.tap("Midnight Crate")
        d.tap("Auto-download favourites")
        val prefs = PreferencesManager(d.app)
        d.await("saved settings") { runBlocking {
            (prefs.themeIdFlow.first() == 1 && prefs.getAutoDownloadFavoritesOnWifiAsync()).takeIf { it } } }
        reach(d, "Classic layout")
        d.tap("Classic layout")
        d.waitFor("Instellingen") // the legacy Crystal settings screen replaces Studio
        assertTrue(runBlocking { prefs.useLegacyShellFlow.first() })
    }

    @Test
    fun googleSignInSwitchesToTheLinkedMusicAccount() {
        val d = studio("Sign in with Google again")
        d.tap("Sign in with Google again")
        val prefs = PreferencesManager(d.app)
        assertEquals("https://media-server.example",
            d.await("Google credentials") { runBlocking { prefs.getServerUrlAsync().takeIf { it.contains("media-server") } } })
        assertEquals("digger", runBlocking { prefs.getUsernameAsync() })
    }

    @Test
    fun withOtaOffNoCheckIsMade() {
        StubServer.state.offerUpdate(111, "1.0.118")
        val busy = mutableStateOf(false)
        val result = mutableStateOf<String?>(null)
        runBlocking { runManualUpdateCheck(false, ApplicationProvider.getApplicationContext(), busy, result) }
        assertEquals("Productie-OTA is uitgeschakeld in deze persoonlijke beta-build.", result.value)
    }

    @Test
    fun aBugReportCarriesTheScreenRecordingAndDiagnostics() {
        val d = studio("Screen recording")
        d.tap("Screen recording")
        d.idle(3000) // a few frames of the screen
        reach(d, "Report a bug")
        d.tap("Report a bug")
        d.waitFor("Screenrecord (30 sec) wordt meegestuurd")
        val before = synchronized(StubServer.state) { StubServer.state.bugReports.size }
        d.type("Wat ging er mis? Welk scherm?", "Crate froze on Dig")
        d.tap("Verstuur Bug Rapport")
        d.waitFor("Rapport verzonden")
        val report = synchronized(StubServer.state) { StubServer.state.bugReports.drop(before).single() }
        assertEquals("Crate froze on Dig", report.get("user_description").asString)
        assertTrue(report.get("screenrecord_base64").asString.isNotEmpty())
        assertTrue(report.get("diagnostics_json").asString.isNotEmpty())
    }

    @Test
    fun aFestivalLogoIsUploadedAndServed() {
        val d = studio("Festival logos")
        d.tap("Festival logos")
        d.waitFor("FESTIVAL LOGO'S BEHEREN")
        d.await("festival rows") { d.texts().takeIf { "Upload Nieuw Logo" in it } }
        val image = ByteArray(2048) { (it * 7).toByte() }
        val uri = Uri.parse("content://com.example.gallery/images/42")
        shadowOf(d.app.contentResolver).registerInputStream(uri, ByteArrayInputStream(image))
        val before = synchronized(StubServer.state) { StubServer.state.logos.keys.toSet() }
        d.tap("Upload Nieuw Logo")
        val picker = shadowOf(d.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(d.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        val (name, part) = d.await("uploaded logo") { synchronized(StubServer.state) {
            StubServer.state.logos.entries.firstOrNull { it.key !in before }?.value } }
        assertArrayEquals(image, part.data)
        d.await("toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it.contains(name) && it.contains("geüpload") } }
        val vm = ViewModelProvider(d.activity)[LivesetViewModel::class.java]
        val logoUrl = vm.festivalGroups.value.first { it.name.equals(name, true) }.logoUrl!!
        assertArrayEquals(image, URL(logoUrl).openStream().use { it.readBytes() })
    }
}
