/*
 * Sends SSDP search datagrams and reads replies over one UDP socket. open must come first:
 * sendSearch throws and receivePacket returns null while no socket is open. receivePacket blocks
 * up to the socket timeout and returns null on timeout, so callers can poll until their own
 * deadline.
 */
package com.example.beatmonkey.crystal.sonos

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

class UdpSonosSsdpTransport : SonosSsdpTransport {
    private var socket: DatagramSocket? = null

    override fun open(soTimeoutMs: Int) {
        socket = DatagramSocket().apply {
            reuseAddress = true
            // Clamped, so a requested 50 ms becomes 100 and 5000 ms becomes 2000.
            soTimeout = soTimeoutMs.coerceIn(100, 2_000)
        }
    }

    override fun sendSearch(multicastHost: String, port: Int, payload: ByteArray) {
        val activeSocket = socket ?: error("SSDP socket is not open")
        val address = InetAddress.getByName(multicastHost)
        activeSocket.send(DatagramPacket(payload, payload.size, address, port))
    }

    override fun receivePacket(maxBytes: Int): SsdpRawPacket? {
        val activeSocket = socket ?: return null
        val buffer = ByteArray(maxBytes)
        val packet = DatagramPacket(buffer, buffer.size)
        return try {
            activeSocket.receive(packet)
            // A packet without a sender address yields null. Only the received length is decoded,
            // not the whole buffer.
            SsdpRawPacket(
                sourceIp = packet.address?.hostAddress ?: return null,
                sourcePort = packet.port,
                payload = String(packet.data, packet.offset, packet.length, Charsets.UTF_8),
            )
        } catch (_: SocketTimeoutException) {
            null
        }
    }

    override fun close() {
        try {
            socket?.close()
        } catch (_: Exception) {
            // Best-effort socket cleanup.
        } finally {
            // Cleared even if close throws, so a later open starts fresh.
            socket = null
        }
    }
}
