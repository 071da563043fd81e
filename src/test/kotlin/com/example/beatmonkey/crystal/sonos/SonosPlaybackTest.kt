package com.example.beatmonkey.crystal.sonos

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.PlaybackService
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A set moves from the phone to the speaker stand-in (stubs/netns.sh) through the service, and back. */
@RunWith(AndroidJUnit4::class)
class SonosPlaybackTest {
    companion object {
        /**
         * Runs the script with the given arguments on the test's console, and fails naming the
         * first argument if the exit code is not 0.
         */
        private fun netns(vararg args: String) =
            check(ProcessBuilder("bash", "stubs/netns.sh", *args).inheritIO().start().waitFor() == 0) { "netns.sh ${args[0]}" }
        @BeforeClass @JvmStatic fun speakerUp() = netns("start")
        @AfterClass @JvmStatic fun speakerDown() = netns("stop")
    }

    /**
     * Polls get every 100 ms for up to 30 seconds, idling the main looper before each try so
     * posted work runs. Returns the first non-null value, or fails naming the awaited step and the
     * current Sonos error.
     */
    private fun <T : Any> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(100)
        }
        error("timed out waiting for $what (Sonos error: ${SonosManager.sonosErrorMessage.value})")
    }

    @Test
    fun aSetPlaysOnTheSpeakerAndComesBackToThePhone() {
        StubServer.start()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        NavidromeClient.init(app)
        // Credentials are saved before getStreamUrl is called, so the stream URL uses this server
        // base.
        runBlocking { NavidromeClient.preferencesManager.saveCredentials("https://music.example", "digger", "crate-digger") }
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val service = controller.get()  // destroyed at the end: its media session id is unique per process
        val song = StubServer.state.albums.first().songs.first()
        // Playback starts on the phone first, so the connect has a local queue to move to the
        // speaker.
        service.exoPlayer.setMediaItem(MediaItem.Builder().setMediaId(song.id).setUri(NavidromeClient.getStreamUrl(song.id)).build())
        service.exoPlayer.prepare()
        service.exoPlayer.play()

        SonosManager.connectManualIp("10.77.0.2")
        // The connect goes on only after the pending challenge is confirmed, and await waits until
        // one is published.
        SonosManager.confirmPendingTrust(await("trust challenge") { SonosManager.pendingTrustChallenge.value })
        val soap = SonosManager.getOrCreateSoapClient(app)
        await("speaker playing") {
            runBlocking { soap.getTransportInfo("10.77.0.2") }.takeIf { it.currentTransportState == SonosTransportState.PLAYING }
        }
        val uri = runBlocking { soap.getMediaInfo("10.77.0.2") }.currentUri
        // The speaker must play the server stream for the same song id, which shows the phone's
        // queue was moved.
        assert(uri.startsWith("https://music.example/rest/stream") && "id=${song.id}" in uri) { uri }

        SonosManager.disconnectToPhone()
        await("speaker stopped, back on the phone") {
            // Done only when the service no longer targets the speaker, the manager reports
            // inactive and the speaker itself is not playing.
            true.takeIf { !service.isSonosTargetActive() && !SonosManager.isSonosActive.value &&
                runBlocking { soap.getTransportInfo("10.77.0.2") }.currentTransportState != SonosTransportState.PLAYING }
        }
        // The phone must hold the same song after the switchback.
        assertEquals(song.id, service.exoPlayer.currentMediaItem?.mediaId)
        controller.destroy()
    }
}
