/*
 * Tracks in-flight liveset downloads by id, together with the auto-download switch and the Wi-Fi
 * network currently recorded as usable, all guarded by one lock. Callers pass in the download
 * check, the Wi-Fi lookup and the launcher as lambdas. requestDownload asks
 * FavoriteAutoDownloadPolicy whether to start, launches the download under the lock and records
 * the returned Job with its origin and bound network. Wi-Fi loss and opt-out remove matching
 * automatic entries under the lock and cancel their jobs only after releasing it. Entries whose
 * job is no longer active are pruned lazily on lookup.
 */
package com.example.beatmonkey.crystal.data

import kotlinx.coroutines.Job

internal class FavoriteAutoDownloadCoordinator<N : Any>(
    initialAutoDownloadEnabled: Boolean = FavoriteAutoDownloadPolicy.DEFAULT_ENABLED,
) {
    /**
     * One tracked download; boundNetwork is the Wi-Fi network an automatic download started on and
     * is always null for manual ones.
     */
    data class ActiveDownload<N : Any>(
        val id: String,
        val origin: DownloadOrigin,
        val boundNetwork: N?,
        val job: Job,
    )

    private val lock = Any()
    private var autoDownloadEnabled = initialAutoDownloadEnabled
    private var activeWifiNetwork: N? = null
    /**
     * Maps each liveset id to its single tracked download, kept in insertion order.
     */
    private val activeDownloads = linkedMapOf<String, ActiveDownload<N>>()

    val isAutoDownloadEnabled: Boolean
        get() = synchronized(lock) { autoDownloadEnabled }

    fun currentWifiNetwork(): N? = synchronized(lock) { activeWifiNetwork }

    fun isActive(id: String): Boolean {
        synchronized(lock) {
            // An entry whose job has completed or been cancelled is dropped here, so a finished
            // job never reports as active.
            activeDownloads[id]?.let { active ->
                if (!active.job.isActive) {
                    activeDownloads.remove(id)
                    return false
                }
                return true
            }
            return false
        }
    }

    fun getActiveOrigin(id: String): DownloadOrigin? {
        synchronized(lock) {
            // Applies the same lazy pruning as isActive; unknown or finished ids give null.
            activeDownloads[id]?.let { active ->
                if (!active.job.isActive) {
                    activeDownloads.remove(id)
                    return null
                }
                return active.origin
            }
            return null
        }
    }

    /**
     * Only stores the flag; unlike setAutoDownloadEnabled it neither cancels nor starts anything.
     */
    fun syncAutoDownloadEnabled(enabled: Boolean) {
        synchronized(lock) {
            autoDownloadEnabled = enabled
        }
    }

    /**
     * Returns the pair (ids cancelled by opting out, ids started by opting in), and one side is
     * always empty.
     */
    fun setAutoDownloadEnabled(
        enabled: Boolean,
        pendingFavorites: List<LivesetItem>,
        isDownloaded: (String) -> Boolean,
        resolveCurrentWifi: () -> N?,
        launchDownload: (LivesetItem, DownloadOrigin, N?) -> Job,
    ): Pair<List<String>, List<String>> {
        if (!enabled) {
            // The flag is cleared in the same locked block that selects automatic downloads, so no
            // automatic download can be admitted between the two steps.
            val optedOut = cancelAutomaticDownloadsLocked {
                autoDownloadEnabled = false
            }
            return optedOut to emptyList()
        }

        // The flag must be set before triggering, because requestDownload reads it when asking the
        // policy.
        synchronized(lock) {
            autoDownloadEnabled = true
        }
        val started = triggerPendingFavorites(
            trigger = AutoDownloadTrigger.TOGGLE_ENABLED,
            favorites = pendingFavorites,
            isDownloaded = isDownloaded,
            resolveCurrentWifi = resolveCurrentWifi,
            launchDownload = launchDownload,
        )
        return emptyList<String>() to started
    }

    fun onWifiAvailable(
        network: N,
        pendingFavorites: List<LivesetItem>,
        isDownloaded: (String) -> Boolean,
        launchDownload: (LivesetItem, DownloadOrigin, N?) -> Job,
    ): List<String> {
        synchronized(lock) {
            activeWifiNetwork = network
        }
        // The given network serves as the Wi-Fi resolver, so every started favorite is bound to
        // it.
        return triggerPendingFavorites(
            trigger = AutoDownloadTrigger.WIFI_AVAILABLE,
            favorites = pendingFavorites,
            isDownloaded = isDownloaded,
            resolveCurrentWifi = { network },
            launchDownload = launchDownload,
        )
    }

    /**
     * A null argument means all Wi-Fi is gone. A specific network clears the recorded one only if
     * they are equal. Example: recorded A, lost B leaves A recorded and cancels only automatic
     * downloads bound to B.
     */
    fun onWifiLost(lostNetwork: N? = null): List<String> {
        val cancelled = synchronized(lock) {
            if (lostNetwork == null || activeWifiNetwork == lostNetwork) {
                activeWifiNetwork = null
            }
            // Automatic downloads go when Wi-Fi is gone entirely or their bound network was lost
            activeDownloads.values
                .filter { active ->
                    FavoriteAutoDownloadPolicy.shouldCancelOnWifiLost(active.origin) &&
                        (
                            lostNetwork == null ||
                                activeWifiNetwork == null ||
                                active.boundNetwork == lostNetwork
                            )
                }
                .onEach { activeDownloads.remove(it.id) }
        }
        // Jobs are cancelled after the lock is released, so work set off by cancelling does not
        // run while it is held.
        cancelled.forEach { it.job.cancel() }
        return cancelled.map { it.id }
    }

    fun triggerPendingFavorites(
        trigger: AutoDownloadTrigger,
        favorites: List<LivesetItem>,
        isDownloaded: (String) -> Boolean,
        resolveCurrentWifi: () -> N?,
        launchDownload: (LivesetItem, DownloadOrigin, N?) -> Job,
    ): List<String> {
        if (favorites.isEmpty()) return emptyList()

        val started = mutableListOf<String>()
        // A favorite id repeated in the list is requested only once; the first occurrence wins.
        val seen = HashSet<String>(favorites.size)
        favorites.forEach { favorite ->
            if (!seen.add(favorite.id)) return@forEach
            val downloaded = requestDownload(
                set = favorite,
                origin = DownloadOrigin.AUTOMATIC,
                isDownloaded = isDownloaded,
                resolveCurrentWifi = resolveCurrentWifi,
                launchDownload = launchDownload,
            )
            if (downloaded) {
                started += favorite.id
            }
        }
        return started
    }

    /**
     * Returns true only when a new job was launched and recorded.
     */
    fun requestDownload(
        set: LivesetItem,
        origin: DownloadOrigin,
        isDownloaded: (String) -> Boolean,
        resolveCurrentWifi: () -> N?,
        launchDownload: (LivesetItem, DownloadOrigin, N?) -> Job,
    ): Boolean {
        // The downloaded check happens here, before any locking, which is why the policy is later
        // given alreadyDownloaded = false.
        if (isDownloaded(set.id)) return false

        // Only automatic downloads look up Wi-Fi. A found network also refreshes
        // activeWifiNetwork, while null leaves the recorded one in place. Manual downloads get
        // null, which the policy ignores.
        val resolvedWifi = if (origin == DownloadOrigin.AUTOMATIC) {
            resolveCurrentWifi().also { currentWifi ->
                synchronized(lock) {
                    if (currentWifi != null) {
                        activeWifiNetwork = currentWifi
                    }
                }
            }
        } else {
            null
        }

        synchronized(lock) {
            val currentActive = activeDownloads[set.id]
            // A finished entry is pruned so a fresh download for the same id can replace it.
            if (currentActive != null && !currentActive.job.isActive) {
                activeDownloads.remove(set.id)
            }
            val active = activeDownloads[set.id]?.job?.isActive == true
            val shouldStart = FavoriteAutoDownloadPolicy.shouldStartDownload(
                origin = origin,
                autoDownloadEnabled = autoDownloadEnabled,
                wifiAvailable = resolvedWifi != null,
                alreadyDownloaded = false,
                alreadyActive = active,
            )
            if (!shouldStart) return false

            val boundNetwork = when (origin) {
                DownloadOrigin.AUTOMATIC -> resolvedWifi
                DownloadOrigin.MANUAL -> null
            }
            // The launch runs while the lock is held, so the check and the insert happen together
            // and two concurrent requests for one id cannot both start.
            val job = launchDownload(set, origin, boundNetwork)
            activeDownloads[set.id] = ActiveDownload(
                id = set.id,
                origin = origin,
                boundNetwork = boundNetwork,
                job = job,
            )
            return true
        }
    }

    /**
     * A null expected network, which is what manual downloads carry, is never allowed.
     */
    fun isAutomaticTransferAllowed(expectedNetwork: N?): Boolean {
        synchronized(lock) {
            return autoDownloadEnabled &&
                expectedNetwork != null &&
                activeWifiNetwork == expectedNetwork
        }
    }

    /**
     * Removes a download of either origin; the result tells whether one was tracked.
     */
    fun cancelDownload(id: String): Boolean {
        val active = synchronized(lock) {
            activeDownloads.remove(id)
        }
        active?.job?.cancel()
        return active != null
    }

    fun markFinished(id: String, job: Job) {
        synchronized(lock) {
            val active = activeDownloads[id]
            // The identity check keeps a late finish from an older job from removing a newer
            // download that replaced it under the same id.
            if (active?.job === job) {
                activeDownloads.remove(id)
            }
        }
    }

    /**
     * beforeCancel runs inside the locked block, before the automatic downloads are selected.
     */
    private fun cancelAutomaticDownloadsLocked(beforeCancel: () -> Unit): List<String> {
        val cancelled = synchronized(lock) {
            beforeCancel()
            activeDownloads.values
                .filter { FavoriteAutoDownloadPolicy.shouldCancelOnOptOut(it.origin) }
                .onEach { activeDownloads.remove(it.id) }
        }
        cancelled.forEach { it.job.cancel() }
        return cancelled.map { it.id }
    }
}
