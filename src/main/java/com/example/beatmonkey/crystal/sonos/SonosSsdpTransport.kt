/*
 * Abstracts SSDP discovery I/O: open with a read timeout, send a search payload to a multicast
 * host and port, read raw packets capped at a byte size, then close.
 */
package com.example.beatmonkey.crystal.sonos

interface SonosSsdpTransport : AutoCloseable {
    fun open(soTimeoutMs: Int)
    fun sendSearch(multicastHost: String, port: Int, payload: ByteArray)
    fun receivePacket(maxBytes: Int): SsdpRawPacket?
    override fun close()
}
