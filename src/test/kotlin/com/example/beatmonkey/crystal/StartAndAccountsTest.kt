/*
 * Drives the app through AppDriver against StubServer to cover startup with saved credentials, the
 * legacy shell toggle, password and Google sign-in, and access-token refresh with its wipe on a
 * refused refresh. StubServer.state is static and shared with other test classes. Tests read its
 * refresh tokens under its lock, and tearDown resets the offered update, the token lifetime and
 * the legacy shell flag, so later tests start from the defaults. Each test creates at most one
 * driver through start(), which records it so that tearDown can close it.
 */
package com.example.beatmonkey.crystal

import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.stubs.server.StubServer
import com.example.beatmonkey.crystal.ui.AuthState
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.util.CoreSessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The start, password and Google sign-in, session refresh and its 401 wipe (through MainActivity). */
@RunWith(AndroidJUnit4::class)
class StartAndAccountsTest {
    /**
     * Nullable so tearDown still runs cleanly when a test never starts a driver.
     */
    private var driver: AppDriver? = null

    @After
    fun tearDown() {
        driver?.close()
        // Resets the shared server state so an update offer or a short token lifetime does not
        // leak into other tests.
        StubServer.state.offerUpdate(null)
        StubServer.state.accessTtlSeconds = 3600
        // The legacy shell flag lives in persisted preferences, so it has to be switched back off
        // explicitly.
        kotlinx.coroutines.runBlocking { NavidromeClient.preferencesManager.setUseLegacyShell(false) }
    }

    /**
     * The default "digger" starts with saved credentials; null starts at the login screen, as the
     * sign-in tests below rely on.
     */
    private fun start(user: String? = "digger") = AppDriver(user).also { driver = it }
    private fun AppDriver.studio() = app.getString(R.string.wl_tab_studio)
    /**
     * Reads under the same lock the tests use to mutate the token map; toSet copies the keys, so
     * later set differences compare stable snapshots.
     */
    private fun refreshTokensOf(user: String) =
        synchronized(StubServer.state) { StubServer.state.refreshTokens.filterValues { it == user }.keys.toSet() }

    @Test
    fun aStartWithSavedCredentialsSignsInAndShowsTheShellWithItsPrompts() {
        StubServer.start()
        StubServer.state.offerUpdate(111, "1.0.118", "Nieuwe decks")
        // Tokens issued before the start are subtracted later, so only a token from this launch
        // counts.
        val before = refreshTokensOf("digger")
        val d = start()
        d.waitFor(d.studio())
        d.waitFor("Update beschikbaar (v1.0.118)")
        d.waitFor("Download Notificaties")
        // The login button being absent confirms that the shell, not the login form, is showing.
        assertFalse(d.app.getString(R.string.wl_login_submit) in d.texts())
        // generateSequence drains the queue of started services until it returns null; any one of
        // them being PlaybackService passes.
        assertTrue(generateSequence { shadowOf(d.app).nextStartedService }.any { it.component?.className == PlaybackService::class.java.name })
        // await polls until the block gives non-null, so an empty difference keeps it waiting.
        d.await("an auth-server session") { (refreshTokensOf("digger") - before).takeIf { it.isNotEmpty() } }
    }

    @Test
    fun theLegacyShellShowsWhenTheStudioToggleIsOn() {
        StubServer.start()
        // The client is initialised here because the flag is written before any AppDriver starts
        // the app.
        NavidromeClient.init(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        kotlinx.coroutines.runBlocking { NavidromeClient.preferencesManager.setUseLegacyShell(true) }
        val d = start()
        // A text of the legacy shell appears while the studio tab label stays absent.
        d.waitFor("Ontdek")
        assertFalse(d.studio() in d.texts())
    }

    @Test
    fun aWrongPasswordShowsAnErrorAndTheRightOneSignsIn() {
        val d = start(user = null)
        d.waitFor(d.app.getString(R.string.wl_login_google))
        val before = refreshTokensOf("guest")
        d.type(d.app.getString(R.string.wl_login_username), "guest")
        d.type(d.app.getString(R.string.wl_login_password), "wrong")
        d.tap(d.app.getString(R.string.wl_login_submit))
        // The error is waited for before retyping, so the second submit is a separate attempt and
        // not a race with the first.
        d.waitFor("Inloggen mislukt")
        d.type(d.app.getString(R.string.wl_login_password), "guest-pass")
        d.tap(d.app.getString(R.string.wl_login_submit))
        d.waitFor(d.studio())
        // Both the username and the password are expected in preferences after a successful login.
        assertEquals("guest", NavidromeClient.preferencesManager.getUsername())
        assertEquals("guest-pass", NavidromeClient.preferencesManager.getPassword())
        assertTrue((refreshTokensOf("guest") - before).isNotEmpty())
        // Signing in must also set the core session owner to the stub user's sub.
        assertEquals(StubServer.state.user("guest")!!.sub, CoreSessionManager.getInstance(d.app).getActiveOwnerId())
    }

    @Test
    fun googleSignInSignsInWithTheLinkedSubsonicAccount() {
        val d = start(user = null)
        // The stub links the Google account to "digger", so one tap reaches the shell with no
        // password typed.
        d.tap(d.app.getString(R.string.wl_login_google))
        d.waitFor(d.studio())
        assertEquals("digger", NavidromeClient.preferencesManager.getUsername())
        val vm = ViewModelProvider(d.activity)[LivesetViewModel::class.java]
        assertEquals(AuthState.LoggedIn, vm.authState.value)
        assertEquals(StubServer.state.user("digger")!!.sub, CoreSessionManager.getInstance(d.app).getActiveOwnerId())
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnACallAndARefusedRefreshWipesTheSession() {
        StubServer.start()
        // With a 36 s lifetime and a 30 s margin the token counts as expired 6 s after it is
        // issued.
        StubServer.state.accessTtlSeconds = 36 // the app takes a token for expired 30 s before its end
        val d = start()
        val session = CoreSessionManager.getInstance(d.app)
        d.waitFor(d.studio())
        d.await("a session") { session.getActiveOwnerId() }
        // Idling 7 s passes that 6 s mark, so the next API call must refresh first.
        d.idle(7000)
        val recording = "bm_" + "0123456789abcdef".repeat(2)
        val song = StubServer.state.albumByName("Amelie Lens @ Time Warp 2023")!!.songs[0]
        // The recording key is registered to a real song id, so the share link below resolves to
        // playable media.
        synchronized(StubServer.state) { StubServer.state.recordings[recording] = song.id }
        val before = refreshTokensOf("digger")
        // Opening the link makes an authenticated call with the expired token, which triggers the
        // refresh.
        d.open("https://go.share.example/listen/$recording")
        d.await("the recording playing") { ViewModelProvider(d.activity)[LivesetViewModel::class.java].currentPlayingSet.value?.takeIf { it.id == song.id } }
        val after = refreshTokensOf("digger")
        // Rotation: the spent refresh token leaves the server's map and a new one is added.
        assertTrue("the used refresh token is spent", (before - after).isNotEmpty())
        assertTrue("a rotated one is held", (after - before).isNotEmpty())
        assertFalse(session.isSessionRevoked)

        // Dropping every refresh token of the user makes the next refresh attempt be refused.
        synchronized(StubServer.state) { StubServer.state.refreshTokens.values.removeAll { it == "digger" } }
        d.idle(7000)
        d.open("https://go.share.example/listen/$recording")
        // takeIf { it } turns false into null, so await keeps polling until the revoke flag is
        // true.
        d.await("the session wiped") { session.isSessionRevoked.takeIf { it } }
        assertNull(session.getActiveOwnerId())
        d.await("the refusal shown") { ShadowToast.getTextOfLatestToast()?.takeIf { it.contains("geen toegang") } }
    }
}
