package com.example.beatmonkey.crystal.visualizer

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.PlaybackService
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A set played by the service's local player feeds the visualizer's tap (the ring the visualizer reads). */
@RunWith(AndroidJUnit4::class)
class VisualizerTapTest {
    @Test
    fun localPlaybackFeedsTheVisualizerTap() {
        StubServer.start()
        NavidromeClient.init(ApplicationProvider.getApplicationContext())
        runBlocking { NavidromeClient.preferencesManager.saveCredentials("https://music.example", "digger", "crate-digger") }
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val service = controller.get()  // destroyed at the end: its media session id is unique per process
        val song = StubServer.state.albums.first().songs.first()
        service.exoPlayer.setMediaItem(MediaItem.fromUri(NavidromeClient.getStreamUrl(song.id)))
        service.exoPlayer.prepare()
        service.exoPlayer.play()
        val pcm = ShortArray(4096)
        var read = 0
        val end = System.currentTimeMillis() + 60_000 // a fresh JVM loads the player and the TLS stack first
        while (read == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // the player's delayed work and load retries wait on this clock
            read = PlaybackService.audioProcessor.readPcmSamples(pcm, 0, pcm.size)
            Thread.sleep(50)
        }
        assertTrue("no PCM reached the tap (player state ${service.exoPlayer.playbackState}, ${service.exoPlayer.playerError})",
            read > 0 && pcm.take(read).any { it.toInt() != 0 })
        controller.destroy()
    }
}
