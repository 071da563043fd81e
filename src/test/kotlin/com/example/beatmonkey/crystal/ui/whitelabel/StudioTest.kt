/*
 * Drives the Studio tab against the stub server: theme and Wi-Fi download settings, resuming a
 * pending shared link, the classic layout switch, Google sign-in, an offered update, a bug report
 * with a screen recording, and a festival logo upload. studio builds the AppDriver, keeps it in
 * app for tearDown, opens Studio and scrolls to a label. work reads a unique job straight from
 * WorkManager's database, and runWork executes that job on demand. tearDown resets stub and buffer
 * state first, then returns before the preference reset if no driver was made.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Studio tab and what starts from it: update check and download, bug report, festival logos. */
@RunWith(AndroidJUnit4::class)
class StudioTest {
    /**
     * Null until studio runs; tearDown closes it and takes its context from it.
     */
    private var app: AppDriver? = null

    @Before
    fun startWorkManager() = AppDriver.startWorkManager()

    @After
    fun tearDown() {
        app?.close()
        // Clears any offered update so the next test starts without one.
        StubServer.state.offerUpdate(null)
        // Both buffers hold process-wide flags, so tests that turn them on must have them turned
        // off.
        ScreenrecordBuffer.isEnabled = false
        ScreenshotBuffer.isEnabled = false
        // Without a driver there is no context, and the elvis return skips the preference reset.
        val prefs = PreferencesManager(app?.app ?: return)
        // Resets the settings these tests change: legacy shell, theme 0 and Wi-Fi auto download.
        runBlocking { prefs.setUseLegacyShell(false); prefs.saveThemeId(0); prefs.setAutoDownloadFavoritesOnWifi(false) }
    }

    /** Signed in as digger, on the Studio tab, scrolled until [text] shows. */
    private fun studio(text: String): AppDriver = AppDriver().also { d ->
        app = d
        d.waitFor("Studio")
        d.tap("Studio")
        reach(d, text)
    }

    private fun reach(d: AppDriver, text: String) {
        // Up to six scrolls of 400 while the exact label is absent; it returns as soon as the
        // label shows.
        repeat(6) { if (d.texts().any { it == text }) return; d.scroll(400f) }
        // After six scrolls, one last wait, bounded at 2000.
        d.waitFor(text, 2000)
    }

    /** The unique work [name] as WorkManager stored it (Robolectric never runs it). */
    private fun work(d: AppDriver, name: String): WorkSpec = runBlocking(Dispatchers.IO) {
        // Looks up the ids stored under the name; single() throws unless there is exactly one. It
        // then loads that WorkSpec, on Dispatchers.IO.
        WorkManagerImpl.getInstance(d.app).workDatabase.workSpecDao().let { it.getWorkSpec(it.getWorkSpecIdAndStatesForName(name).single().id)!! } }

    @Test
    fun paletteWifiPendingLinkAndClassicLayout() {
        val url = "https://www.youtube.com/watch?v=abcDEF12345"
        val store = PendingDownloadStore.getInstance(ApplicationProvider.getApplicationContext())
        // A pending link with an empty owner; resuming it must fill in the signed-in owner.
        store.addPendingDownload(url, "abcDEF12345", "Shared set", ownerId = "")
        // Tapping Midnight Crate picks the theme that the check below expects as id 1.
        val d = studio("Midnight Crate")
        d.tap("Midnight Crate")
        d.tap("Auto-download favourites")
        val prefs = PreferencesManager(d.app)
        // Waits until both the theme id and the Wi-Fi setting are stored.
        d.await("saved settings") { runBlocking {
            (prefs.themeIdFlow.first() == 1 && prefs.getAutoDownloadFavoritesOnWifiAsync()).takeIf { it } } }
        reach(d, "Resume shared link")
        d.tap("Resume shared link")
        d.tap("OK")
        val owner = CoreSessionManager.getInstance(d.app).getActiveOwnerId()!!
        // The stored pending entry now carries the active owner.
        assertEquals(owner, store.getAllPending().single { it.url == url }.ownerId)
        // The job is found under the name derived from the owner and the video id.
        val job = work(d, PendingDownloadStore.computeUniqueWorkName(owner, "abcDEF12345"))
        // The job's input names the same owner.
        assertEquals(owner, job.input.getString("download_owner_id"))
        reach(d, "Classic layout")
        d.tap("Classic layout")
        d.waitFor("Instellingen") // the legacy Crystal settings screen replaces Studio
        // Classic layout stored the legacy-shell flag.
        assertTrue(runBlocking { prefs.useLegacyShellFlow.first() })
    }

    @Test
    fun googleSignInSwitchesToTheLinkedMusicAccount() {
        val d = studio("Sign in with Google again")
        d.tap("Sign in with Google again")
        val prefs = PreferencesManager(d.app)
        // Waits for the server URL that the Google flow stores; the username must then be digger.
        d.await("Google credentials") { runBlocking { prefs.getServerUrlAsync().takeIf { it == "https://media-server.example" } } }
        assertEquals("digger", runBlocking { prefs.getUsernameAsync() })
    }

    @Test
    fun anOfferedUpdateIsDownloadedAndAnnounced() {
        StubServer.state.offerUpdate(111, "1.0.118", "Faster crates")
        val result = mutableStateOf<String?>(null)
        // Called outside the UI with fresh state holders, the manual check with false leaves this
        // fixed message in result.
        runBlocking { runManualUpdateCheck(false, ApplicationProvider.getApplicationContext(), mutableStateOf(false), result) }
        assertEquals("Productie-OTA is uitgeschakeld in deze persoonlijke beta-build.", result.value)
        val d = studio("Update")
        d.tap("Update")
        // The Update tap in Studio finds the offered version and starts the download.
        d.waitFor("Update v1.0.118 found! Download started.")
        // The download happens only when the test runs the stored update job.
        d.runWork(work(d, UpdateChecker.UPDATE_WORK_NAME))
        // The downloaded APK in cacheDir must not be empty.
        assertTrue(File(d.app.cacheDir, UpdateChecker.UPDATE_APK_FILENAME).length() > 0)
        // Both the in-app notification list and a system notification announce the update.
        assertTrue(NotificationManager.notifications.value.any { it.type == "app_update_ready" })
        // Reads the system notification posted under id 2001 and checks its text.
        val posted = shadowOf(d.app.getSystemService(android.app.NotificationManager::class.java)).getNotification(2001)
        assertEquals("Update v1.0.118 gereed voor installatie", posted.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun aBugReportCarriesTheScreenRecordingAndDiagnostics() {
        val d = studio("Screen recording")
        d.tap("Screen recording")
        d.idle(3000) // a few frames of the screen
        reach(d, "Report a bug")
        d.tap("Report a bug")
        // This text shows that the recording will be attached.
        d.waitFor("Screenrecord (30 sec) wordt meegestuurd")
        // Counted before sending, so only the new report is checked.
        val before = synchronized(StubServer.state) { StubServer.state.bugReports.size }
        d.type("Wat ging er mis? Welk scherm?", "Crate froze on Dig")
        d.tap("Verstuur Bug Rapport")
        d.waitFor("Rapport verzonden")
        // Exactly one report past the earlier count.
        val report = synchronized(StubServer.state) { StubServer.state.bugReports.drop(before).single() }
        assertEquals("Crate froze on Dig", report.get("user_description").asString)
        // The recording and the diagnostics arrive as non-empty strings.
        assertTrue(report.get("screenrecord_base64").asString.isNotEmpty())
        assertTrue(report.get("diagnostics_json").asString.isNotEmpty())
    }

    @Test
    fun aFestivalLogoIsUploadedAndServed() {
        val d = studio("Festival logos")
        d.tap("Festival logos")
        d.await("festival rows") { d.texts().takeIf { "Upload Nieuw Logo" in it } }
        // 2048 bytes, each its index times 7, so the upload can be compared byte for byte.
        val image = ByteArray(2048) { (it * 7).toByte() }
        val uri = Uri.parse("content://com.example.gallery/images/42")
        // The content resolver serves these bytes for the gallery URI.
        shadowOf(d.app.contentResolver).registerInputStream(uri, ByteArrayInputStream(image))
        val before = synchronized(StubServer.state) { StubServer.state.logos.keys.toSet() }
        d.tap("Upload Nieuw Logo")
        // Tapping Upload started an activity for a result; the test answers it with the URI.
        val picker = shadowOf(d.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(d.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The first logo under a new key; its value is a name and a part.
        val (name, part) = d.await("uploaded logo") { synchronized(StubServer.state) {
            StubServer.state.logos.entries.firstOrNull { it.key !in before }?.value } }
        assertArrayEquals(image, part.data)
        // The toast must name the logo.
        d.await("toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it.contains(name) && it.contains("geüpload") } }
        val vm = ViewModelProvider(d.activity)[LivesetViewModel::class.java]
        // The view model's festival group with that name, case ignored, must have a logoUrl.
        val logoUrl = vm.festivalGroups.value.first { it.name.equals(name, true) }.logoUrl!!
        // Fetching that URL must return the uploaded bytes.
        assertArrayEquals(image, URL(logoUrl).openStream().use { it.readBytes() })
    }
}
