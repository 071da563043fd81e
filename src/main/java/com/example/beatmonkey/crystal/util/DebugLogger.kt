/*
 * Keeps a rolling in-memory buffer of sanitized, timestamped debug lines, copies each line to
 * logcat, and can write the buffer to a cache file that is shared through a chooser. Both log
 * overloads end in the two-argument log, which sanitizes, timestamps and appends under the lock.
 * getLog and getLogAsText read the same list under that lock, and exportLog builds its file from
 * getLogAsText.
 */
package com.example.beatmonkey.crystal.util

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.example.beatmonkey.crystal.data.OtaUpdatePolicy
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Debug logger voor troubleshooting
 * Slaat logs op in memory en kan ze exporteren
 */
object DebugLogger {
    private const val TAG = "BeatmonkeyDebug"
    /**
     * Shared by every caller and only touched inside synchronized(lock), so appends, evictions and
     * snapshots never interleave.
     */
    private val logEntries = mutableListOf<String>()
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val lock = Any()
    
    fun log(step: String, message: String) {
        // Step labels are capped at 50 characters by Sanitizer, while the message is sanitized
        // without an explicit length.
        val safeStep = Sanitizer.sanitize(step, 50)
        val safeMessage = Sanitizer.sanitize(message)
        val timestamp = synchronized(lock) { dateFormat.format(Date()) }
        val entry = "[$timestamp] $safeStep: $safeMessage"
        
        synchronized(lock) {
            logEntries.add(entry)
            // Behoud alleen laatste 200 entries
            if (logEntries.size > 200) {
                // Each call adds one entry and removes at most one, so the size stays at 200. The
                // 201st entry evicts the oldest at index 0.
                logEntries.removeAt(0)
            }
        }
        
        // Logcat gets the same line outside the lock, so a slow log write doesn't hold up other
        // threads appending.
        Log.d(TAG, entry)
    }
    
    fun log(step: String, message: String, error: Throwable?) {
        // The error text is limited to 200 characters by sanitizeException. It is then passed with
        // the message through the two-argument log, so the combined line is sanitized again.
        val errorMsg = if (error != null) {
            " | Error: ${Sanitizer.sanitizeException(error, 200)}"
        } else ""
        log(step, message + errorMsg)
    }
    
    fun getLog(): List<String> {
        // Returns a copy, so callers can iterate it while new entries keep arriving.
        return synchronized(lock) {
            logEntries.toList()
        }
    }
    
    val logAsText: String @JvmName("logAsTextValue") get() = getLogAsText()

    fun getLogAsText(): String {
        return buildString {
            appendLine("=== BeatMonkey Debug Log ===")
            appendLine("Datum: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
            appendLine("App versie: 1.0.117")
            appendLine("Package: com.example.beatmonkey.crystal")
            appendLine("======================================")
            appendLine()
            // The entries are copied under the lock, so the text reflects one consistent state of
            // the buffer.
            synchronized(lock) {
                logEntries.forEach { appendLine(it) }
            }
        }
    }
    
    fun exportLog(context: Context) {
        try {
            // This is a dedicated subfolder of cacheDir. getUriForFile only succeeds if the
            // provider for this authority maps this path, and otherwise the catch below handles
            // the failure.
            val logFile = File(context.cacheDir, "debug_logs").apply {
                mkdirs()
            }
            // The millisecond timestamp in the name gives each export its own file.
            val file = File(logFile, "beatmonkey_debug_${System.currentTimeMillis()}.txt")
            FileWriter(file).use { it.write(getLogAsText()) }
            
            val authority = OtaUpdatePolicy.fileProviderAuthority(context.packageName)
            val uri = FileProvider.getUriForFile(context, authority, file)
            
            // Maak ACTION_SEND intent voor delen
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The ClipData carries the URI, so the read grant flag applies to it for the
                // receiving app.
                clipData = ClipData.newRawUri("Debug Log", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            // Wrap in chooser zodat gebruiker app kan kiezen
            val chooser = Intent.createChooser(shareIntent, "Deel debug log").apply {
                // The chooser repeats the ClipData and read grant so the permission reaches the
                // chosen target. NEW_TASK allows starting from a non-Activity context.
                clipData = ClipData.newRawUri("Debug Log", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            context.startActivity(chooser)
        } catch (e: Exception) {
            // Any failure here is logged and swallowed, such as an unmapped path or no app to
            // handle the intent, and nothing is shown to the caller.
            Log.e(TAG, "Failed to export log", e)
        }
    }
}
