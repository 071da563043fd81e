package com.example.beatmonkey.crystal

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The start: a first start shows the login screen, a start with saved credentials the main shell. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { texts(it) }

    /** Starts MainActivity and waits (up to 20 s) until the screen shows [text]. */
    private fun startAndFind(text: (MainActivity) -> String): List<String> {
        // Robolectric binds services with no component unless told: the media controller gets the service's name
        // (and no binder, so it stays unconnected; the playback service is not under test here).
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var shown = emptyList<String>()
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = texts(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
            if (text(activity) in shown) return shown
            Thread.sleep(100)
        }
        error("\"${text(activity)}\" not shown; screen: $shown")
    }

    @Test
    fun aFirstStartShowsTheLoginScreen() {
        // Other tests of this sandbox may have saved credentials in the shared preferences cache.
        NavidromeClient.init(ApplicationProvider.getApplicationContext())
        runBlocking { NavidromeClient.preferencesManager.clearCredentials() }
        assertTrue("Inloggen" in startAndFind { "Inloggen" })
    }

    @Test
    fun aStartWithSavedCredentialsShowsTheMainShell() {
        StubServer.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        NavidromeClient.init(app)
        runBlocking { NavidromeClient.preferencesManager.saveCredentials("https://music.example", "digger", "crate-digger") }
        val shown = startAndFind { it.getString(R.string.wl_tab_studio) }
        assertTrue("Inloggen" !in shown)
    }
}
