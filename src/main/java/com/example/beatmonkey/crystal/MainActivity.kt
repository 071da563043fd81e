/*
 * Hosts the Compose UI and turns launch intents, deep links and an in-app broadcast into two
 * observable flags that tell MainScreen to open the player and the tracklist, plus view-model
 * calls that load a recording, share or set. onCreate sets up casting, registers the receiver,
 * restores two buffer settings from shared preferences, sets the content, starts the playback
 * service and finally parses the launching intent. onNewIntent repeats that parsing for later
 * intents. A main-thread handler drives periodic screen captures into ScreenshotBuffer. Captures
 * start in onCreate and onResume and stop in onPause. MainScreen clears the flags through its
 * callbacks.
 */
package com.example.beatmonkey.crystal

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.NotificationManager
import com.example.beatmonkey.crystal.data.ScreenrecordBuffer
import com.example.beatmonkey.crystal.data.ScreenshotBuffer
import com.example.beatmonkey.crystal.data.parseListenRecording
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.MainScreen

class MainActivity : FragmentActivity() {
    private val viewModel: LivesetViewModel by viewModels()
    /**
     * Compose state read inside setContent, so writes from the receiver or intent handling
     * recompose MainScreen; several paths set it true, and only onPlayerClosed resets it.
     */
    private val openPlayerState = mutableStateOf(false)
    private val openTracklistState = mutableStateOf(false)

    // Screenshot buffer: periodically capture screen content
    private val screenshotHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 1500 ms only while ScreenshotBuffer.isEnabled is true; once the
     * flag turns false, the next run neither captures nor reposts, which ends the chain.
     */
    private val screenshotRunnable = object : Runnable {
        override fun run() {
            if (ScreenshotBuffer.isEnabled) {
                captureCurrentScreen()
                screenshotHandler.postDelayed(this, 1500)
            }
        }
    }

    companion object {
        /**
         * The same action string is used both to build the IntentFilter and to match incoming
         * broadcasts in the receiver.
         */
        val ACTION_OPEN_TRACKLIST: String
            get() = "com.example.beatmonkey.crystal.ACTION_OPEN_TRACKLIST"
    }

    private val tracklistReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: Intent?) {
            // Opening the tracklist also opens the player, the same as the SHOW_TRACKLIST extra
            // does in handleIntent.
            if (intent?.action == ACTION_OPEN_TRACKLIST) {
                openPlayerState.value = true
                openTracklistState.value = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The view model's repository and MainScreen read NavidromeClient's preferences, and the
        // notification inbox is read on first composition: both are set up before setContent.
        NavidromeClient.init(applicationContext)
        NotificationManager.init(applicationContext)

        // Initialize CastContext
        try {
            // Any Throwable is caught, so a cast setup failure is only logged and the activity
            // continues without casting.
            com.google.android.gms.cast.framework.CastContext.getSharedInstance(this)
            android.util.Log.d("MainActivity", "CastContext initialized successfully")
        } catch (e: Throwable) {
            android.util.Log.w("MainActivity", "CastContext initialization failed: ${e.message}")
        }

        // Register broadcast receiver for tracklist
        try {
            val filter = IntentFilter(ACTION_OPEN_TRACKLIST)
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
            ContextCompat.registerReceiver(this, tracklistReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Register receiver failed: ${e.message}")
        }

        // Restore screenshot buffer setting from preferences
        val prefs = getSharedPreferences("beatmonkey_prefs", MODE_PRIVATE)
        val screenshotEnabled = prefs.getBoolean("screenshot_buffer", false)
        // The flag is set before the first post because the runnable checks it on every run.
        ScreenshotBuffer.isEnabled = screenshotEnabled
        if (screenshotEnabled) {
            screenshotHandler.postDelayed(screenshotRunnable, 1000)
        }

        // Restore screenrecord buffer setting from preferences
        ScreenrecordBuffer.isEnabled = prefs.getBoolean("screenrecord_buffer", false)

        setContent {
            // Reading the state values here subscribes the composition to them.
            val playOnStart = openPlayerState.value
            val openTracklistResume = openTracklistState.value
            MainScreen(
                openPlayerResume = playOnStart,
                onPlayerClosed = { openPlayerState.value = false },
                openTracklistResume = openTracklistResume,
                onTracklistDone = { openTracklistState.value = false },
                viewModel = viewModel
            )
        }
        // The screen recorder captures the decor view; without it every frame is skipped.
        ScreenrecordBuffer.registerRootView(window.decorView)
        // Start playback service
        try { startService(Intent(this, PlaybackService::class.java)) } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Failed to start PlaybackService: ${e.message}")
        }
        // handle initial deep link if present
        handleIntent(intent)
    }

    override fun onDestroy() {
        // Guarded because registration may have failed in onCreate, and unregistering an unknown
        // receiver throws.
        try { unregisterReceiver(tracklistReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Resume periodic screenshot capture
        if (ScreenshotBuffer.isEnabled) {
            // Removing first prevents a second capture chain; on first launch, onCreate and
            // onResume would otherwise both post and double the capture rate.
            screenshotHandler.removeCallbacks(screenshotRunnable)
            screenshotHandler.postDelayed(screenshotRunnable, 1000)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stop periodic screenshot capture
        screenshotHandler.removeCallbacks(screenshotRunnable)
    }

    private fun captureCurrentScreen() {
        try {
            val rootView = window.decorView.rootView
            // Before layout the decor view has zero size, and createBitmap rejects a zero width or
            // height.
            if (rootView.width <= 0 || rootView.height <= 0) return
            // Allocates a fresh full-screen bitmap each run at 4 bytes per pixel, for example
            // 1080×2400 gives about 10.4 MB, then hands it to ScreenshotBuffer.
            val bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            rootView.draw(canvas)
            ScreenshotBuffer.pushBitmap(bitmap)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Screenshot capture failed: ${e.message}")
        }
    }

    fun onScreenshotBufferChanged(enabled: Boolean) {
        // The runnable still checks ScreenshotBuffer.isEnabled itself, so posting here only
        // captures if that flag is also true.
        screenshotHandler.removeCallbacks(screenshotRunnable)
        if (enabled) {
            screenshotHandler.postDelayed(screenshotRunnable, 500)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        android.util.Log.d("MainActivity", "onNewIntent called with intent: $intent, extras: ${intent.extras}")
        // Replaces the stored intent so later getIntent calls see the newest one rather than the
        // launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val data = intent.data
        android.util.Log.d("MainActivity", "handleIntent called: data=$data, SHOW_PLAYER=${intent.getBooleanExtra("SHOW_PLAYER", false)}")

        // Extras are checked before the URI, so an intent with no data can still open the player
        // or tracklist.
        if (intent.getBooleanExtra("SHOW_PLAYER", false)) {
             openPlayerState.value = true
        }
        if (intent.getBooleanExtra("SHOW_TRACKLIST", false)) {
             openPlayerState.value = true
             openTracklistState.value = true
        }

        val uri = intent.data ?: return
        android.util.Log.d("MainActivity", "Deep link URI: $uri")

        // Check for timestamp in query param or fragment
        var timeSeconds: Long? = null
        // A ?t= query parameter wins; otherwise the fragment text after the first "t=" up to "&"
        // is used, for example fragment "/share/abc?t=90&x=1" gives "90".
        val tParam = uri.getQueryParameter("t") ?: run {
             uri.fragment?.let { f ->
                 if (f.contains("t=")) f.substringAfter("t=").substringBefore("&") else null
             }
        }

        if (tParam != null) {
             // A non-numeric value such as "1m30s" leaves timeSeconds null.
             timeSeconds = tParam.toLongOrNull()
        }

        // Routes are tried in order (listen, recording, share, then album/set/track), and the
        // first match returns.
        val segments = uri.pathSegments
        
        if (segments.firstOrNull() == "listen") {
            val token = parseListenRecording(segments)
            openPlayerState.value = true
            // A null token is passed on as an empty string.
            viewModel.openSharedRecording(token ?: "", timeSeconds)
            return
        }

        val recordingIndex = segments.indexOf("recording")
        if (recordingIndex >= 0) {
            // A trailing "recording" segment with nothing after it yields an empty token.
            val token = segments.getOrNull(recordingIndex + 1) ?: ""
            openPlayerState.value = true
            viewModel.openSharedRecording(token, timeSeconds)
            return
        }

        // If this is a share link like /share/{token}, load the recording via share token
        val shareIndex = segments.indexOf("share")
        val shareToken = when {
            shareIndex != -1 && shareIndex + 1 < segments.size -> segments[shareIndex + 1]
            // For example, fragment "/share/abc123/x?t=5" is split on "/share/", then "?", then
            // "/", giving "abc123".
            uri.fragment?.contains("/share/") == true -> uri.fragment?.split("/share/")?.getOrNull(1)?.split("?")?.getOrNull(0)?.split("/")?.getOrNull(0)
            else -> null
        }

        // A blank or missing token falls through to album parsing.
        if (!shareToken.isNullOrBlank()) {
            android.util.Log.d("MainActivity", "Deep link parsed shareToken: $shareToken, timestamp=$timeSeconds")
            openPlayerState.value = true
            viewModel.playShare(shareToken, timeSeconds)
            return
        }

        var albumId: String? = null
        
        // 1. Check query parameters (?album=ID or ?set=ID), then /album/ or /set/ in the fragment
        albumId = uri.getQueryParameter("album") ?: uri.getQueryParameter("set") ?:
                  (uri.fragment?.split("/album/")?.getOrNull(1)?.split("?")?.getOrNull(0)?.split("/")?.getOrNull(0)) ?:
                  (uri.fragment?.split("/set/")?.getOrNull(1)?.split("?")?.getOrNull(0)?.split("/")?.getOrNull(0))

        // 2. Check /track/ in the fragment, otherwise path segments
        if (albumId == null) {
            if ((uri.fragment?.contains("/track/") == true)) {
                albumId = uri.fragment?.split("/track/")?.getOrNull(1)?.split("?")?.getOrNull(0)?.split("/")?.getOrNull(0)
            } else {
                val albumIndex = segments.indexOf("album")
                val setIndex = segments.indexOf("set")
                val trackIndex = segments.indexOf("track")

                // Among path segments, album beats set and set beats track, regardless of their
                // position.
                if (albumIndex != -1 && albumIndex + 1 < segments.size) {
                    albumId = segments[albumIndex + 1]
                } else if (setIndex != -1 && setIndex + 1 < segments.size) {
                    albumId = segments[setIndex + 1]
                } else if (trackIndex != -1 && trackIndex + 1 < segments.size) {
                    albumId = segments[trackIndex + 1]
                } else {
                    // Fallback: last non-blank path segment that isn't a routing prefix
                    for (segment in segments.reversed()) {
                        if (segment !in listOf("app", "link", "go") && segment.isNotBlank()) {
                            albumId = segment
                            break
                        }
                    }
                }
            }
        }

        // With no usable id nothing is loaded, although the extras above may already have opened
        // the player.
        if (albumId != null) {
            android.util.Log.d("MainActivity", "Deep link parsed: albumId=$albumId, timestamp=$timeSeconds")
            openPlayerState.value = true
            viewModel.openSharedSet(albumId, timeSeconds)
        }
    }
}
