/*
 * Checks the Sonos XML codec in both directions. Outgoing SOAP actions and DIDL-Lite metadata must
 * escape reserved characters and reject bad input. Incoming speaker replies are unwrapped from
 * their envelope into transport, position and zone-topology values. Faults, DOCTYPE declarations
 * and a reply naming the wrong action must come out as exceptions rather than values.
 */
package com.example.beatmonkey.crystal.sonos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Building SOAP/DIDL requests and reading speaker replies. */
class SonosXmlCodecTest {

    /**
     * Wraps a reply body in a SOAP 1.1 envelope, so each parse test supplies only the action
     * response.
     */
    private fun envelope(body: String) =
        """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>$body</s:Body></s:Envelope>"""

    /**
     * The title, artist and stream URL carry <, > and &, so the DIDL test can check that each is
     * escaped; 125_000 ms is 2 min 5 s.
     */
    private val item = SonosMediaItem(
        mediaId = "m1", songId = "s1", albumId = "a1", streamUrl = "https://music.example.com/rest/stream?id=s1&t=x",
        title = "Live <at> Tomorrowland", artist = "DJ & Co", durationMs = 125_000,
    )

    @Test
    fun requestsAreEscapedAndDidlCarriesTheValidatedStream() {
        // Seek's Target value a<b must come out as a&lt;b, inside a u:Seek element bound to the
        // AVTransport service namespace.
        val soap = SonosXmlCodec.buildSoapEnvelope(SonosXmlCodec.SERVICE_AV_TRANSPORT, "Seek", listOf("Unit" to "REL_TIME", "Target" to "a<b"))
        assertTrue(soap.contains("""<u:Seek xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"><Unit>REL_TIME</Unit><Target>a&lt;b</Target></u:Seek>"""))
        // An action name with a space cannot form an element name, so building the envelope must
        // throw.
        assertThrows(IllegalArgumentException::class.java) { SonosXmlCodec.buildSoapEnvelope(SonosXmlCodec.SERVICE_AV_TRANSPORT, "Bad Action") }

        val didl = SonosXmlCodec.buildDidlLiteMetadata(item)
        assertTrue(didl.contains("<dc:title>Live &lt;at&gt; Tomorrowland</dc:title>"))
        // 125 000 ms renders as 00:02:05, and the URL's & is escaped to &amp; inside res.
        assertTrue(didl.contains("""duration="00:02:05">https://music.example.com/rest/stream?id=s1&amp;t=x</res>"""))
        // A plain-http stream on a 192.168 address fails the endpoint policy, so no metadata is
        // built for it.
        assertThrows(SonosEndpointPolicy.PolicyViolationException::class.java) {
            SonosXmlCodec.buildDidlLiteMetadata(item.copy(streamUrl = "http://192.168.1.2/x.mp3"))
        }
    }

    @Test
    fun transportPositionAndTopologyRepliesAreParsed() {
        val transport = SonosXmlCodec.parseTransportInfoSoap(envelope(
            """<u:GetTransportInfoResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"><CurrentTransportState>PAUSED_PLAYBACK</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed></u:GetTransportInfoResponse>""",
        ))
        assertEquals(SonosTransportState.PAUSED_PLAYBACK, transport.currentTransportState)
        val position = SonosXmlCodec.parsePositionInfoSoap(envelope(
            """<u:GetPositionInfoResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"><Track>1</Track><TrackDuration>1:02:03</TrackDuration><TrackURI>https://a.example/x?a=1&amp;b=2</TrackURI><RelTime>0:00:42.5</RelTime></u:GetPositionInfoResponse>""",
        ))
        // 1:02:03 is 3600 + 120 + 3 = 3 723 s; fractional seconds are kept, so 0:00:42.5 gives 42
        // 500 ms, and the URI's &amp; is unescaped.
        assertEquals(3_723_000L, position.trackDurationMs)
        assertEquals(42_500L, position.relTimeMs)
        assertEquals("https://a.example/x?a=1&b=2", position.trackUri)

        // ZoneGroupState holds the topology as escaped text, so the fixture escapes it once and
        // the codec must unescape it and parse a second document.
        val inner = """<ZoneGroups><ZoneGroup Coordinator="RINCON_AAA" ID="G1"><ZoneGroupMember UUID="RINCON_AAA" Location="http://192.168.1.20:1400/xml/device_description.xml" ZoneName="Living"/><ZoneGroupMember UUID="RINCON_BBB" Location="http://8.8.8.8:1400/xml/device_description.xml" ZoneName="Kitchen" Invisible="1"/></ZoneGroup></ZoneGroups>"""
        val escaped = inner.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val topology = SonosXmlCodec.parseZoneGroupStateSoap(envelope(
            """<u:GetZoneGroupStateResponse xmlns:u="urn:schemas-upnp-org:service:ZoneGroupTopology:1"><ZoneGroupState>$escaped</ZoneGroupState></u:GetZoneGroupStateResponse>""",
        ))
        val group = topology.groups.single()
        // The coordinator is the member whose UUID matches the Coordinator attribute, RINCON_AAA
        // here, and its IP is read from its Location URL.
        assertEquals("192.168.1.20", group.coordinator?.locationIp)
        // The member marked Invisible="1" is left out of visibleMembers.
        assertEquals(listOf("Living"), group.visibleMembers.map { it.zoneName })
        assertEquals(null, group.members[1].locationIp)
    }

    @Test
    fun faultsAndDoctypesAreRefused() {
        val fault = envelope(
            """<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>701</errorCode><errorDescription>Transition not available</errorDescription></UPnPError></detail></s:Fault>""",
        )
        // A UPnP fault with errorCode 701 becomes a SonosTransportException with code
        // SOAP_FAULT_701 instead of a parsed state.
        val error = assertThrows(SonosTransportException::class.java) { SonosXmlCodec.parseTransportInfoSoap(fault) }.error
        assertEquals("SOAP_FAULT_701", error.code)
        assertThrows(SonosXmlCodec.XmlSecurityException::class.java) {
            // A DOCTYPE declaring an external file entity must be refused with
            // XmlSecurityException.
            SonosXmlCodec.parseSecureXmlDocument("""<!DOCTYPE x [<!ENTITY e SYSTEM "file:///etc/passwd">]><x>&e;</x>""")
        }
        assertThrows(SonosXmlCodec.XmlFormatException::class.java) {
            // A well-formed PauseResponse still fails validation when the caller expected Play, so
            // each reply is matched to the action that was sent.
            SonosXmlCodec.validateVoidSoapResponse(
                envelope("""<u:PauseResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"/>"""),
                SonosXmlCodec.SERVICE_AV_TRANSPORT, "Play",
            )
        }
    }
}
