/*
 * Stores a small list of deferred download entries as one JSON array string in private
 * SharedPreferences, and turns an owner's entries into WorkManager jobs for YoutubeDownloadWorker.
 * Every mutating method reads the whole list through getAllPending, edits it in memory and
 * rewrites it through saveList, all under the instance lock. Entries with a blank ownerId are held
 * back until confirmAnonymous gives them an owner and calls resumeForOwner. Scheduling never
 * removes entries; removal is a separate call.
 */
package com.example.beatmonkey.crystal.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.beatmonkey.crystal.worker.YoutubeDownloadWorker
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Lightweight store for pending (deferred) download items.
 *
 * - Stores a small JSON array (capped to the last 20 items, none older than 7 days) of pending items.
 * - Anonymous items (no owner) are parked under a blank ownerId and are not enqueued by
 *   `resumeForOwner`.
 * - `confirmAnonymous` assigns an ownerId and triggers immediate resume work for that owner.
 * - `resumeForOwner(context, ownerId)` enqueues YoutubeDownloadWorker requests for the owner's
 *   pending items and passes the provided owner id to the worker.
 *
 * NOTE: This store does not read app-level state (e.g. media type or last-used user).
 * For anonymous items the caller must supply explicit ownerId when confirming.
 */
class PendingDownloadStore(context: Context) {

    companion object {
        private const val PREFS_NAME = "beatmonkey_pending_downloads"
        private const val KEY_ITEMS = "pending_items"
        private const val TAG = "PendingDownloadStore"

        @Volatile private var INSTANCE: PendingDownloadStore? = null

        fun getInstance(context: Context): PendingDownloadStore {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton does not hold on to the
                // caller's Activity or Service.
                INSTANCE ?: PendingDownloadStore(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }

        /**
         * Enqueue resume work for the given ownerId. This does not check app state.
         *
         * Each resume request is enqueued as a unique worker (enqueueUniqueWork) with the work
         * name derived from ownerId + urlOrVideoId so duplicate enqueues will be deduplicated
         * by WorkManager.
         */
        fun resumeForOwner(context: Context, ownerId: String) {
            // A blank ownerId could match nothing, because getPendingDownloadsForOwner excludes
            // blank owners.
            if (ownerId.isBlank()) return

            val store = getInstance(context)
            val items = store.getPendingDownloadsForOwner(ownerId)
            if (items.isEmpty()) return

            val appCtx = context.applicationContext
            val workManager = WorkManager.getInstance(appCtx)

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Every stored entry of this owner is scheduled on each call, not just new ones. Each
            // request needs a connected network and retries with exponential backoff starting at
            // 30 seconds.
            for (it in items) {
                // Prefer videoId as a stable identifier; fallback to url
                val keyIdentifier = it.videoId?.takeIf { s -> s.isNotBlank() } ?: it.url
                // The same owner and identifier always give the same name. For example, owner "u1"
                // with videoId "abc" hashes "u1_abc", so with KEEP a repeat call for still-pending
                // work is a no-op.
                val uniqueName = computeUniqueWorkName(ownerId, keyIdentifier)

                // Build minimal input data for the worker.
                val inputData = Data.Builder()
                    .putAll(mapOf(
                        "youtube_url" to it.url,
                        "video_id" to (it.videoId ?: ""),
                        "video_title" to (it.title ?: ""),
                        "download_owner_id" to ownerId
                    ))
                    .build()

                // Build a one-time worker request and enqueue as unique work so duplicates are prevented.
                val workRequest = OneTimeWorkRequest.Builder(YoutubeDownloadWorker::class.java)
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                    .build()

                // Enqueue using KEEP to avoid duplicate/overlapping work for the same owner+item
                workManager.enqueueUniqueWork(
                    uniqueName,
                    ExistingWorkPolicy.KEEP,
                    workRequest
                )

                // This also logs when KEEP dropped the request, so it does not prove that a new
                // job was created.
                Log.d(TAG, "Enqueued unique resume work $uniqueName for owner $ownerId and url ${it.url}")
            }
        }

        /**
         * Compute a deterministic unique work name for an owner + identifier pair.
         */
        fun computeUniqueWorkName(ownerId: String, urlOrVideoId: String): String {
            val raw = "${ownerId}_$urlOrVideoId"
            val md = MessageDigest.getInstance("SHA-256")
            val hash = md.digest(raw.toByteArray(Charsets.UTF_8))
            // Convert to hex
            val hex = hash.joinToString(separator = "") { b -> "%02x".format(b) }
            // SHA-256 yields 32 bytes, or 64 hex digits, so every name is 73 characters however
            // long the URL is.
            return "download_$hex"
        }
    }

    data class PendingItem(
        val url: String,
        val videoId: String?,
        val title: String?,
        val ownerId: String,
        val timestamp: Long = System.currentTimeMillis()
    )

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Overwrites the whole stored array. A null videoId or title is written as an empty string and
     * read back as null, so null and blank are indistinguishable after a round trip. commit()
     * blocks until written, so a following read sees the new array.
     */
    private fun saveList(list: List<PendingItem>) {
        val arr = JSONArray()
        for (it in list) {
            val obj = JSONObject().apply {
                put("url", it.url)
                put("video_id", it.videoId ?: "")
                put("title", it.title ?: "")
                put("owner_id", it.ownerId)
                put("timestamp", it.timestamp)
            }
            arr.put(obj)
        }

        // Write synchronously with commit().
        prefs.edit().putString(KEY_ITEMS, arr.toString()).commit()
    }

    @Synchronized
    fun getAllPending(): List<PendingItem> {
        val raw = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing owner_id reads as blank, so the entry is treated as anonymous. A
                // missing timestamp reads as the current time, which keeps the entry through the
                // next prune.
                PendingItem(
                    url = o.getString("url"),
                    videoId = o.optString("video_id").takeIf { it.isNotBlank() },
                    title = o.optString("title").takeIf { it.isNotBlank() },
                    ownerId = o.optString("owner_id", ""),
                    timestamp = o.optLong("timestamp", System.currentTimeMillis())
                )
            }
        } catch (e: Exception) {
            // Any parse failure, even a single entry lacking url, empties the whole result rather
            // than returning part of it.
            emptyList()
        }
    }

    /**
     * Add or update a pending download. Anonymous items must pass an empty string for ownerId
     * or otherwise supply no ownerId (this is represented by string.isBlank()).
     */
    /** The same, in the download worker's names. */
    @JvmName("addPendingDownloadForOwner")
    fun addPendingDownload(mediaUrl: String, videoId: String?, title: String?, ownerSub: String?) =
        addPendingDownload(mediaUrl, videoId, title, ownerId = ownerSub.orEmpty())

    @Synchronized
    fun addPendingDownload(url: String, videoId: String?, title: String?, ownerId: String) {
        val list = getAllPending().toMutableList()
        // Avoid duplicates for same url+ownerId
        list.removeAll { it.url == url && it.ownerId == ownerId }
        val item = PendingItem(url, videoId, title, ownerId, System.currentTimeMillis())
        // Re-adding a url for the same owner moves it to the end with a fresh timestamp and the
        // new videoId and title.
        list.add(item)
        // Cap & prune old items to avoid huge payloads (keep last 20, prune older than 7 days)
        val cutoff = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 7)
        // The cutoff is now minus 604,800,000 ms (seven days). The age filter runs first, then
        // takeLast(20) keeps the newest 20, so 21 fresh entries drop the first. Pruning happens
        // only here.
        val cleaned = list.filter { it.timestamp >= cutoff }.takeLast(20)
        saveList(cleaned)
    }

    /**
     * Return pending items for a given owner (non-blank ownerId).
     */
    @Synchronized
    fun getPendingDownloadsForOwner(ownerId: String): List<PendingItem> {
        // A blank ownerId argument returns an empty list even when anonymous entries exist.
        return getAllPending().filter { it.ownerId.isNotBlank() && it.ownerId == ownerId }
    }

    /**
     * Move an anonymous pending item (ownerId blank) to the provided real ownerId and
     * trigger resume work for that owner immediately.
     *
     * Caller must supply the target ownerId.
     */
    @Synchronized
    fun confirmAnonymous(context: Context, url: String, ownerId: String) {
        require(ownerId.isNotBlank()) { "ownerId cannot be blank" }

        val list = getAllPending().toMutableList()
        // If there is no anonymous entry for this url, nothing is saved and nothing is scheduled.
        val item = list.firstOrNull { it.url == url && it.ownerId.isBlank() } ?: return
        // Replace anonymous with a new item with ownerId set (keeps timestamp)
        val updated = item.copy(ownerId = ownerId)
        // All anonymous duplicates for this url collapse into one updated copy, which keeps its
        // original timestamp and so its age for pruning.
        list.removeAll { it.url == url && it.ownerId.isBlank() }
        list.add(updated)
        // The entry is saved before scheduling, so the fresh read in resumeForOwner includes it.
        // That call then schedules all of this owner's entries.
        saveList(list)

        // After confirmation, trigger resumeForOwner for the given owner so the job is enqueued.
        resumeForOwner(context, ownerId)
    }

    /**
     * Remove a pending anonymous item (owner blank).
     */
    @Synchronized
    fun removeAnonymous(url: String) {
        val list = getAllPending().toMutableList()
        list.removeAll { it.url == url && it.ownerId.isBlank() }
        saveList(list)
    }

    /**
     * Remove a specific pending item. If ownerId is blank or empty, this will NOT remove anything.
     */
    @Synchronized
    fun removePendingDownload(url: String, ownerId: String) {
        val list = getAllPending().toMutableList()
        list.removeAll { it.url == url && it.ownerId.isNotBlank() && it.ownerId == ownerId }
        saveList(list)
    }

    /**
     * Clear all pending items
     */
    @Synchronized
    fun clearAll() {
        // This uses apply(), so the disk write is asynchronous, unlike saveList. The in-memory
        // preferences already reflect the removal.
        prefs.edit().remove(KEY_ITEMS).apply()
    }
}
