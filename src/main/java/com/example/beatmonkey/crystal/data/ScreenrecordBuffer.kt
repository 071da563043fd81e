/*
 * Keeps a rolling buffer of about the last thirty seconds of the app's own screen as small JPEG
 * frames, for export as one base64 string. setEnabled starts or stops a private background
 * HandlerThread whose self-rescheduling runnable asks for a frame every second. Each frame is
 * drawn on the main thread, then scaled and compressed back on the background thread before it
 * enters a bounded queue that drops its oldest frame when full. registerRootView must have
 * supplied a laid-out view, or every capture does nothing. encodeToBase64 and clear work on
 * whatever the queue holds at that moment.
 */
package com.example.beatmonkey.crystal.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View

import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue

/**
 * Continuous screen capture buffer.
 *
 * Once per second the registered root view is drawn into a bitmap, downscaled
 * to at most 320px width, compressed as JPEG and kept in a buffer of up to
 * 30 frames. The buffer can be encoded as a base64 blob on demand.
 *
 * Only the app's own view hierarchy is captured.
 */
object ScreenrecordBuffer {

    /**
     * Sets the queue's capacity; at one frame per FRAME_INTERVAL_MS this is thirty seconds of
     * history.
     */
    private const val MAX_FRAMES = 30        // 1 frame per second for 30 seconds
    private const val FRAME_INTERVAL_MS = 1000L
    private const val BUFFER_DURATION_MS = 30_000L
    private const val TARGET_WIDTH = 320     // Downscale for memory efficiency

    /**
     * A bounded queue, so offer returns false instead of growing once MAX_FRAMES frames are held.
     */
    private val frameCache = LinkedBlockingQueue<ByteArray>(MAX_FRAMES)
    private var enabled = false
    private var isPaused = false
    private var rootView: View? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var captureRunnable: Runnable? = null
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Disabling also empties the buffer, so a later export returns nothing until new frames
     * arrive.
     */
    fun setEnabled(state: Boolean) {
        enabled = state
        if (!state) {
            stopCapture()
            frameCache.clear()
        } else {
            startCapture()
        }
    }

    /**
     * Pausing leaves the thread and runnable alive, so resuming needs no restart.
     */
    fun setPaused(paused: Boolean) {
        isPaused = paused
    }

    fun isEnabled(): Boolean = enabled

    var isEnabled: Boolean
        @JvmName("isEnabledValue") get() = enabled
        @JvmName("setEnabledValue") set(value) = setEnabled(value)

    /**
     * Registers the root view whose content is captured.
     */
    fun registerRootView(view: View) {
        rootView = view
        Log.d("ScreenrecordBuffer", "Root view registered")
    }

    /**
     * Start periodic frame capture.
     */
    fun startCapture() {
        // A non-null handler means capture is already running, which keeps repeated calls from
        // starting a second thread; calls made while disabled do nothing.
        if (!enabled || handler != null) return

        handlerThread = HandlerThread("ScreenrecordBuffer").apply { start() }
        val loopHandler = Handler(handlerThread!!.looper)
        handler = loopHandler

        // Reschedules itself on both branches, so the one-second polling goes on through pauses
        // until stopCapture removes it.
        captureRunnable = object : Runnable {
            override fun run() {
                if (enabled && !isPaused) {
                    captureFrame()
                    loopHandler.postDelayed(this, FRAME_INTERVAL_MS)
                } else {
                    loopHandler.postDelayed(this, FRAME_INTERVAL_MS) // Keep polling, but skip
                }
            }
        }

        handler?.post(captureRunnable!!)
        Log.d("ScreenrecordBuffer", "Capture started")
    }

    /**
     * Capture a single frame from the root view hierarchy.
     * Converts View → Bitmap → downscale → JPEG → enqueue.
     */
    internal fun captureFrame() {
        // Returns without a frame when no view is registered or the view has not been laid out
        // yet.
        val view = rootView ?: return
        if (view.width <= 0 || view.height <= 0) return

        // View drawing has to run on the main thread, and state is checked again because it may
        // change between posting and running.
        mainHandler.post {
            try {
                if (!enabled || isPaused) return@post
                val width = view.width
                val height = view.height
                if (width <= 0 || height <= 0) return@post

                // RGB_565 uses two bytes per pixel, half the memory of ARGB_8888.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                val canvas = Canvas(bitmap)
                view.draw(canvas)

                // Capture frame content on main thread — bitmap already created,
                // now process (scale + JPEG compress) on background thread
                handler?.post {
                    try {
                        // Downscale for memory efficiency
                        val scaled = if (bitmap.width > TARGET_WIDTH) {
                            // For a 1080x2400 view the ratio is about 0.2963, giving a 320x711
                            // frame after truncation.
                            val ratio = TARGET_WIDTH.toFloat() / bitmap.width
                            Bitmap.createScaledBitmap(bitmap, TARGET_WIDTH, (bitmap.height * ratio).toInt(), true)
                        } else bitmap

                        // Compress as JPEG at 50%
                        val stream = ByteArrayOutputStream()
                        scaled.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                        val bytes = stream.toByteArray()
                        // Drop the oldest frame when the buffer is full
                        while (!frameCache.offer(bytes)) {
                            frameCache.poll()
                        }

                        // Trim old frames beyond MAX_FRAMES
                        while (frameCache.size > MAX_FRAMES) {
                            frameCache.poll()
                        }

                        // The source bitmap is recycled separately only when scaling produced a
                        // new bitmap.
                        scaled.recycle()
                        if (scaled != bitmap) bitmap.recycle()
                    } catch (e: Exception) {
                        Log.e("ScreenrecordBuffer", "Frame compression failed: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e("ScreenrecordBuffer", "Frame capture failed: ${e.message}")
            }
        }
    }

    private fun stopCapture() {
        // Drops the pending capture runnable and any queued compression jobs before the thread
        // quits.
        handler?.removeCallbacksAndMessages(null)
        handlerThread?.quitSafely()
        handler = null
        handlerThread = null
        captureRunnable = null
    }

    /**
     * Encode the entire buffer as a single base64 blob.
     *
     * Format: each frame is a size-prefixed JPEG (4-byte length + bytes)
     */
    fun encodeToBase64(): String {
        if (frameCache.isEmpty()) return ""

        try {
            val output = ByteArrayOutputStream()
            // Copies the queue first so frames added or dropped during encoding do not change this
            // export.
            val frames = frameCache.toList()

            for (frameBytes in frames) {
                val length = frameBytes.size
                // 4-byte length prefix
                output.write((length shr 24) and 0xFF)
                output.write((length shr 16) and 0xFF)
                output.write((length shr 8) and 0xFF)
                output.write(length and 0xFF)
                output.write(frameBytes)
            }

            val allBytes = output.toByteArray()
            Log.d("ScreenrecordBuffer", "Encoded ${frames.size} frames, ${allBytes.size / 1024}KB")

            // NO_WRAP keeps the result on a single line with no line breaks.
            return Base64.encodeToString(allBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e("ScreenrecordBuffer", "Encode failed: ${e.message}")
            return ""
        }
    }

    /**
     * Clear the frame cache (free memory).
     */
    fun clear() {
        // Capture keeps running if enabled, so the buffer starts filling again at the next frame.
        frameCache.clear()
    }
}
