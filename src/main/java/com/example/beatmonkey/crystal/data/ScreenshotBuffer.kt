/*
 * Keeps up to the three most recent screens as base64 JPEG strings. pushBitmap scales, compresses
 * and stores a frame only while isEnabled is true, and getScreenshots hands out a copy of the
 * list, so later pushes do not change what a caller already holds.
 */
package com.example.beatmonkey.crystal.data

// ─── Screenshot Ringbuffer ─────────────────────────────────────────
// Houdt de laatste 3 screenshots bij als base64 JPEG.
object ScreenshotBuffer {
    private val buffer = mutableListOf<String>()  // base64 strings
    private const val MAX_FRAMES = 3
    private const val MAX_SIZE_KB = 300

    /**
     * Turning capture off also empties the buffer, so frames taken before disabling are never
     * returned afterwards.
     */
    var isEnabled: Boolean = false
        set(value) {
            field = value
            if (!value) buffer.clear()
        }

    fun pushBitmap(bitmap: android.graphics.Bitmap) {
        if (!isEnabled) return
        try {
            // Resize naar max 720px breed
            val scaled = if (bitmap.width > 720) {
                val ratio = 720f / bitmap.width
                android.graphics.Bitmap.createScaledBitmap(
                    bitmap, 720, (bitmap.height * ratio).toInt(), true
                )
            } else bitmap

            val out = java.io.ByteArrayOutputStream()
            // JPEG at quality 70; an encoded result of 1000 bytes or fewer is dropped by the check
            // below.
            scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, out)
            val bytes = out.toByteArray()

            // Te kleine afbeeldingen overslaan
            if (bytes.size > 1000) {
                val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                // Voorkom duplicaten (zelfde scherm)
                if (buffer.lastOrNull() != b64) {
                    buffer.add(b64)
                    android.util.Log.d("ScreenshotBuffer", "Screenshot toegevoegd: ${bytes.size / 1024}KB (buffer: ${buffer.size})")
                }
            }
            // Max frames
            while (buffer.size > MAX_FRAMES) buffer.removeAt(0)
        } catch (e: Exception) {
            // A failure while scaling or encoding is only logged, so that frame is skipped.
            android.util.Log.e("ScreenshotBuffer", "Fout bij screenshot buffer: ${e.message}")
        }
    }

    fun getScreenshots(): List<String> = buffer.toList()
    val screenshots: List<String> @JvmName("screenshotsValue") get() = getScreenshots()
    fun clear() = buffer.clear()
}
