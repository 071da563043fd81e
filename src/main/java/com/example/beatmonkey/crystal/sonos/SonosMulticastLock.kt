/*
 * Declares a multicast lock whose implementations supply the acquire and release behaviour.
 */
package com.example.beatmonkey.crystal.sonos

interface SonosMulticastLock {
    fun acquire()

    fun release()
}
