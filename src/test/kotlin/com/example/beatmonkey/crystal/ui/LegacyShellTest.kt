package com.example.beatmonkey.crystal.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.data.NavidromeClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J15: the Studio toggle switches to the legacy Crystal shell; its pages and player as a user uses them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp") // tall enough that lists show all their rows
class LegacyShellTest {
    private val d = AppDriver()
    @After fun close() { runBlocking { NavidromeClient.preferencesManager.setUseLegacyShell(false) }; d.close() }

    @Test
    fun legacyPlayerPinsAMomentAndJumpsFromTheTracklist() {
        toLegacyShell(d)
        playFromDiscover(d, "Amelie Lens @ Time Warp 2023") // opens the legacy player
        tap(d, "Hot cue op huidige tijd")
        see(d, "HOT CUES")
        tap(d, "Tracklist"); tap(d, "Exhale")
        d.await("the cue of Exhale (200 s)") { d.service.get().exoPlayer.currentPosition.takeIf { it in 200_000..205_000 } }
    }

    companion object {
        private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

        /** Lays the window out (lazy lists compose new rows on layout) and waits for [text]. */
        fun see(d: AppDriver, text: String) = d.await("\"$text\"") {
            root(d.activity.window.decorView)?.measureAndLayoutForTest()
            d.texts().takeIf { t -> t.any { it == text || it.contains(text, true) } }
        }

        fun tap(d: AppDriver, text: String) { see(d, text); d.tap(text) }

        /** Studio -> "Classic layout": MainScreen draws the Crystal pages (the preference stays until reset). */
        fun toLegacyShell(d: AppDriver) {
            tap(d, "Studio")
            tap(d, "Classic layout")
            see(d, "Klassieke weergave")
        }

        fun playFromDiscover(d: AppDriver, title: String) {
            tap(d, "Ontdek"); tap(d, title)
            d.await("the set loaded") { d.service.get().exoPlayer.currentMediaItem }
        }
    }
}
