/*
 * Checks SonosEndpointPolicy as a set of stateless checks for speaker addresses, control URLs,
 * SSDP locations and stream URLs. Each accepted input comes back normalized. A refused address
 * yields null, and a refused URL throws PolicyViolationException.
 */
package com.example.beatmonkey.crystal.sonos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Which speaker endpoints and stream URLs the Sonos path may use. */
class SonosEndpointPolicyTest {

    /**
     * Asserts that the stream URL is refused with PolicyViolationException; it is passed as a
     * function reference to the list of bad URLs below.
     */
    private fun rejected(url: String) =
        assertThrows(SonosEndpointPolicy.PolicyViolationException::class.java) { SonosEndpointPolicy.validatePublicStreamUrl(url) }

    @Test
    fun speakerAddressMustBeStrictPrivateIpv4() {
        // Surrounding spaces are trimmed before the address is accepted.
        assertEquals("192.168.1.20", SonosEndpointPolicy.validateLocalIpv4(" 192.168.1.20 "))
        assertEquals("10.0.0.7", SonosEndpointPolicy.validateLocalIpv4("10.0.0.7"))
        listOf("127.0.0.1", "8.8.8.8", "192.168.001.20", "172.32.0.1", "0xC0.168.1.1", "192.168.1", "").forEach {
            assertNull(it, SonosEndpointPolicy.validateLocalIpv4(it))
        }
    }

    @Test
    fun controlIsHttps1443OnKnownPathsAndSsdpLocationMustMatchSender() {
        assertEquals(
            "https://192.168.1.20:1443/MediaRenderer/AVTransport/Control",
            SonosEndpointPolicy.buildControlUrl("192.168.1.20", SonosEndpointPolicy.PATH_AV_TRANSPORT_CONTROL).toUrlString(),
        )
        // Each is refused in CONTROL_HTTPS mode: plain http on port 1400, an unknown path, and
        // user info before the host.
        listOf(
            "http://192.168.1.20:1400/MediaRenderer/AVTransport/Control",
            "https://192.168.1.20:1443/evil",
            "https://user@192.168.1.20:1443/MediaRenderer/AVTransport/Control",
        ).forEach { url ->
            assertThrows(SonosEndpointPolicy.PolicyViolationException::class.java) {
                SonosEndpointPolicy.validateEndpointUrl(url, SonosEndpointPolicy.EndpointMode.CONTROL_HTTPS)
            }
        }
        val location = "http://192.168.1.20:1400/xml/device_description.xml"
        assertEquals("192.168.1.20", SonosEndpointPolicy.validateSsdpLocation(location, "192.168.1.20").hostIp)
        assertThrows(SonosEndpointPolicy.PolicyViolationException::class.java) {
            SonosEndpointPolicy.validateSsdpLocation(location, "192.168.1.21")
        }
    }

    @Test
    fun streamUrlMustBePublicHttps() {
        assertEquals("https://music.example.com/rest/stream?id=1", SonosEndpointPolicy.validatePublicStreamUrl(" https://music.example.com/rest/stream?id=1 "))
        // A trailing dot after a host name is accepted, while a trailing dot after a numeric
        // address is refused below.
        SonosEndpointPolicy.validatePublicStreamUrl("https://music.example.com./a.mp3")
        SonosEndpointPolicy.validatePublicStreamUrl("https://93.184.216.34/a.mp3")
        // Refused: plain http, localhost, .local and .lan names, private ranges, a hex-written
        // address, a numeric address with a trailing dot, and credentials in the URL.
        listOf(
            "http://music.example.com/a.mp3",
            "https://localhost/a.mp3",
            "https://nas.local/a.mp3",
            "https://nas.lan/a.mp3",
            "https://192.168.1.5/a.mp3",
            "https://10.0.0.5/a.mp3",
            "https://0x7f.0.0.1/a.mp3",
            "https://93.184.216.34./a.mp3",
            "https://u:p@music.example.com/a.mp3",
        ).forEach(::rejected)
    }
}
