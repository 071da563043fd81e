/*
 * Lazily builds and hands out one shared database provider, one on-disk media cache and one
 * download manager for Media3. The getters are synchronized on the object and chain together:
 * getDownloadManager calls getCache and getDatabaseProvider, so the downloads and the cache share
 * one index database and one directory. The instances live as long as the process, and nothing
 * here releases them.
 */
package com.example.beatmonkey.crystal.data

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.offline.DownloadManager

import java.io.File
import java.util.concurrent.Executors

/**
 * Central manager for local media caching.
 * Caches media segments (audio) on disk with LRU eviction policy.
 */
@OptIn(UnstableApi::class)
object CacheManager {

    /**
     * Backs both the cache index and the download records, and stays null until it is first
     * requested.
     */
    private var databaseProvider: DatabaseProvider? = null
    /**
     * Media3 allows only one SimpleCache per directory, so every caller must go through this
     * single instance.
     */
    private var cache: SimpleCache? = null
    private var downloadManager: DownloadManager? = null

    /**
     * Returns the shared database provider instance (lazy, thread-safe).
     */
    @Synchronized
    fun getDatabaseProvider(context: Context): DatabaseProvider {
        if (databaseProvider == null) {
            databaseProvider = StandaloneDatabaseProvider(context)
        }
        return databaseProvider!!
    }

    /**
     * Returns the singleton media cache instance (lazy, thread-safe).
     * Cache root: context.filesDir/media_downloads/
     * Max size: 2 GB with LRU eviction.
     */
    @Synchronized
    fun getCache(context: Context): SimpleCache {
        if (cache == null) {
            // The 2L makes the arithmetic Long: 2 × 1024³ = 2,147,483,648 bytes, which would
            // overflow Int.
            val evictor = LeastRecentlyUsedCacheEvictor(2L * 1024 * 1024 * 1024) // 2 GB
            val downloadDir = File(context.filesDir, "media_downloads")
            // The nested call to the synchronized getDatabaseProvider does not deadlock, because
            // the object's lock is re-entrant for the same thread.
            cache = SimpleCache(downloadDir, evictor, getDatabaseProvider(context))
        }
        return cache!!
    }

    /**
     * Returns the shared download manager (lazy, thread-safe).
     */
    @Synchronized
    fun getDownloadManager(context: Context): DownloadManager {
        if (downloadManager == null) {
            // Downloads go through NavidromeClient's OkHttpClient, so they share its
            // configuration.
            val dataSourceFactory = OkHttpDataSource.Factory(NavidromeClient.okHttpClient)
            // At most two download tasks run at once, and this pool is never shut down here.
            val executor = Executors.newFixedThreadPool(2)
            downloadManager = DownloadManager(
                context,
                getDatabaseProvider(context),
                getCache(context),
                dataSourceFactory,
                executor
            ).apply {
                // Clears the pause flag so that stored and newly added downloads can run without
                // another caller resuming them.
                resumeDownloads()
            }
        }
        return downloadManager!!
    }
}
