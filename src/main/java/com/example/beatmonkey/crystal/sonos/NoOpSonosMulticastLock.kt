/*
 * Both calls do nothing, so callers may acquire and release freely.
 */
package com.example.beatmonkey.crystal.sonos

/**
 * JVM/test-vriendelijke lock met bewust geen Android-WifiManager dependency.
 */
object NoOpSonosMulticastLock : SonosMulticastLock {
    override fun acquire() {}
    override fun release() {}
}
