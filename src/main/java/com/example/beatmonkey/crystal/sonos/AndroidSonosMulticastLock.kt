/*
 * Keeps one lazily created Wi-Fi multicast lock held while needed. The lock is not
 * reference-counted, so a single release frees it however many times acquire ran.
 */
package com.example.beatmonkey.crystal.sonos

import android.content.Context
import android.net.wifi.WifiManager

class AndroidSonosMulticastLock(context: Context) : SonosMulticastLock {
    private val appContext = context.applicationContext
    private var lock: WifiManager.MulticastLock? = null

    override fun acquire() {
        // With no WifiManager, acquire silently does nothing and release later finds no lock.
        val wifiManager = appContext.getSystemService(WifiManager::class.java) ?: return
        val current = lock ?: wifiManager.createMulticastLock("beatmonkey:sonos_ssdp")
            .apply { setReferenceCounted(false) }
            .also { lock = it }
        if (!current.isHeld) {
            current.acquire()
        }
    }

    override fun release() {
        runCatching {
            lock?.takeIf { it.isHeld }?.release()
        }
    }
}
