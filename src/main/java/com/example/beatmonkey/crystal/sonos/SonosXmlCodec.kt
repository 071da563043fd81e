/*
 * Builds outgoing UPnP SOAP request bodies and DIDL-Lite track metadata, and turns the XML replies
 * of ZonePlayer devices into typed results. Every reader first passes its input through
 * parseSecureXmlDocument, which runs text pre-scans, parses with a restricted factory and then
 * walks the tree for forbidden node types. SOAP readers then call throwIfSoapFault before they
 * pull body fields out by local name, so a device fault becomes a transport exception rather than
 * a result with empty fields. The object holds no mutable state, so its methods can be called in
 * any order.
 */
package com.example.beatmonkey.crystal.sonos

import java.io.StringReader
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * Helpers for Sonos UPnP SOAP and DIDL-Lite XML.
 */
object SonosXmlCodec {

    private const val SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/"
    private const val UPNP_CONTROL_NS = "urn:schemas-upnp-org:control-1-0"
    private const val DEVICE_TYPE_ZONE_PLAYER = "urn:schemas-upnp-org:device:ZonePlayer:1"

    /** Maximum allowed XML document size (1 MiB). */
    const val MAX_XML_BYTES: Int = 1_048_576

    // ── Sonos UPnP service identifiers ───────────────────────────────────────

    const val SERVICE_AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    /**
     * These service types are meant to be passed as serviceType to buildSoapEnvelope and as
     * expectedService to validateVoidSoapResponse. That check compares them exactly against the
     * namespace of the response element.
     */
    const val SERVICE_GROUP_RENDERING_CONTROL =
        "urn:schemas-upnp-org:service:GroupRenderingControl:1"
    const val SERVICE_RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1"
    const val SERVICE_ZONE_GROUP_TOPOLOGY = "urn:schemas-upnp-org:service:ZoneGroupTopology:1"

    /**
     * Pattern that matches a DOCTYPE or ENTITY declaration starting with `<!`, optionally followed
     * by whitespace. Case-insensitive to catch `<!doctype` as well as `<!DOCTYPE`.
     */
    private val FORBIDDEN_XML_DECL_REGEX =
        Regex("<!\\s*(?:DOCTYPE|ENTITY)\\b", setOf(RegexOption.IGNORE_CASE))

    // ── Text / SOAP envelope ─────────────────────────────────────────────────

    fun escapeXml(value: String): String {
        // Replaces the five XML special characters with entities and keeps tab, newline and
        // carriage return. It drops other control characters below 0x20 and U+FFFE/U+FFFF, which
        // XML 1.0 does not allow. For example, "A&B" followed by U+0001 becomes "A&amp;B". The
        // extra 16 characters of capacity leave room for a few entity expansions without regrowing
        // the builder.
        val sb = StringBuilder(value.length + 16)
        for (ch in value) {
            when (ch) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                '\t', '\n', '\r' -> sb.append(ch)
                else -> {
                    // The loop works on single UTF-16 chars, so surrogate halves pass through
                    // unchanged and surrogate pairs stay intact.
                    if (ch.code < 0x20 || ch.code == 0xFFFE || ch.code == 0xFFFF) continue
                    sb.append(ch)
                }
            }
        }
        return sb.toString()
    }

    /**
     * Builds a minimal SOAP 1.1 request body for a UPnP action.
     * Namespaces available as `u:` for the service type namespace and `s:` for SOAP envelope.
     */
    fun buildSoapEnvelope(
        serviceType: String,
        actionName: String,
        arguments: List<Pair<String, String>> = emptyList(),
    ): String {
        // The action name goes into the element name unescaped, so only letters, digits and
        // underscore are accepted. "Play" passes, while a name with a space or a colon fails with
        // IllegalArgumentException before any output is built.
        require(actionName.isNotBlank() && actionName.all { it.isLetterOrDigit() || it == '_' }) {
            "Invalid SOAP action name"
        }
        val sb = StringBuilder(512)
        sb.append("""<?xml version="1.0" encoding="utf-8"?>""")
        sb.append("""<s:Envelope xmlns:s="$SOAP_ENV_NS" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">""")
        sb.append("<s:Body>")
        // The service type is escaped because it sits inside a quoted attribute value. The action
        // element is the only child of Body, which is the shape validateVoidSoapResponse expects
        // to see mirrored in the response.
        sb.append("<u:").append(actionName).append(" xmlns:u=\"").append(escapeXml(serviceType)).append("\">")
        for ((name, value) in arguments) {
            // Argument names are tag names written unescaped, so they follow the same character
            // rule as the action. The list order is kept in the output, and ("InstanceID", "0")
            // becomes <InstanceID>0</InstanceID>.
            require(name.isNotBlank() && name.all { it.isLetterOrDigit() || it == '_' }) {
                "Invalid SOAP argument name"
            }
            sb.append('<').append(name).append('>')
            sb.append(escapeXml(value))
            sb.append("</").append(name).append('>')
        }
        sb.append("</u:").append(actionName).append(">")
        sb.append("</s:Body></s:Envelope>")
        return sb.toString()
    }

    /**
     * Minimal DIDL-Lite metadata suitable for `SetAVTransportURI` CurrentURIMetaData.
     *
     * The `<res>` element carries the stream URL as returned by the endpoint policy validation.
     */
    fun buildDidlLiteMetadata(item: SonosMediaItem): String {
        // Any exception from the stream URL check propagates out of this method, so no metadata is
        // built for a rejected URL. The artwork check below, by contrast, swallows its failures.
        val stableUrl = SonosEndpointPolicy.validatePublicStreamUrl(item.streamUrl)
        val mime = item.mimeType.trim().ifEmpty { "audio/mpeg" }
        // The ID falls back from songId to mediaId to "track-0", each step taken only when the
        // previous value is blank.
        val itemId = item.songId.ifBlank { item.mediaId }.ifBlank { "track-0" }
        // The attribute is added only for a positive duration. For example, 125000 ms gives 125 s,
        // and formatTimeRelTime writes " duration=\"00:02:05\"". A null, zero or negative duration
        // omits the attribute.
        val durationAttr = item.durationMs?.takeIf { it > 0 }?.let {
            " duration=\"${formatTimeRelTime(it)}\""
        } ?: ""
        val sb = StringBuilder(512)
        sb.append(
            "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                "xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" " +
                "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">",
        )
        // parentID and restricted are fixed, so every item is described as a standalone, read-only
        // track.
        sb.append("<item id=\"").append(escapeXml(itemId)).append("\" parentID=\"-1\" restricted=\"true\">")
        sb.append("<dc:title>").append(escapeXml(item.title.ifBlank { "Liveset" })).append("</dc:title>")
        sb.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>")
        if (!item.artist.isNullOrBlank()) {
            sb.append("<dc:creator>").append(escapeXml(item.artist)).append("</dc:creator>")
        }
        if (!item.albumTitle.isNullOrBlank()) {
            sb.append("<upnp:album>").append(escapeXml(item.albumTitle)).append("</upnp:album>")
        }
        // The artwork URI is trimmed and checked with the same policy as the stream URL. The
        // trimmed input, not the validator's return value, is what gets written. Any failure
        // silently drops the albumArtURI element.
        val validatedArtworkUri = item.artworkUri?.trim()?.let { uri ->
            try {
                SonosEndpointPolicy.validatePublicStreamUrl(uri)
                uri
            } catch (e: Exception) {
                null
            }
        }
        if (validatedArtworkUri != null) {
            sb.append("<upnp:albumArtURI>").append(escapeXml(validatedArtworkUri)).append("</upnp:albumArtURI>")
        }
        // With the default MIME type this produces protocolInfo "http-get:*:audio/mpeg:*".
        sb.append("<res protocolInfo=\"http-get:*:").append(escapeXml(mime)).append(":*\"")
        sb.append(durationAttr).append('>')
        sb.append(escapeXml(stableUrl))
        sb.append("</res></item></DIDL-Lite>")
        return sb.toString()
    }

    // ── Secure document parsing ───────────────────────────────────────────────

    /**
     * Parses [xml] using a hardened [DocumentBuilderFactory] after explicit pre-scans.
     *
     * Security properties:
     * - Input size capped at [MAX_XML_BYTES].
     * - NUL characters rejected.
     * - Any `<!DOCTYPE` or `<!ENTITY` declaration triggers rejection before parsing starts.
     * - XInclude disabled.
     * - `setExpandEntityReferences(false)`, `setValidating(false)`, secure processing enabled.
     * - External general entities, external parameter entities, and external DTD disabled.
     * - JAXP `accessExternalDTD` / `accessExternalSchema` set to `""`.
     * - Custom entity resolver throws immediately (safety net).
     * - Forbidden node types (ENTITY_REFERENCE_NODE, DOCUMENT_TYPE_NODE) scanned post-parse.
     */
    fun parseSecureXmlDocument(xml: String): Document {
        // A blank input is a format error, while the checks after it are security errors. The
        // length test runs first because each char encodes to at least one UTF-8 byte, so a length
        // over the cap already means too many bytes. The byte count then catches multibyte text:
        // for example, 600,000 two-byte characters make 1,200,000 bytes and are rejected.
        if (xml.isBlank()) throw XmlFormatException("Lege XML-response ontvangen")
        if (xml.length > MAX_XML_BYTES ||
            xml.toByteArray(Charsets.UTF_8).size > MAX_XML_BYTES
        ) {
            throw XmlSecurityException("XML-response overschrijdt maximale grootte")
        }
        // Pre-scan: reject NUL characters
        if (xml.indexOf('\u0000') >= 0) {
            throw XmlSecurityException("Ongeldig NUL-karakter in XML-response")
        }
        // Pre-scan: reject DOCTYPE/ENTITY declarations
        if (FORBIDDEN_XML_DECL_REGEX.containsMatchIn(xml)) {
            throw XmlSecurityException("DOCTYPE of ENTITY declaraties zijn verboden in XML-response")
        }
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Namespace awareness fills in namespaceURI and localName, which
            // validateVoidSoapResponse compares directly. The wildcard getElementsByTagNameNS
            // lookups also depend on it.
            isNamespaceAware = true
            // This throws XmlSecurityException before any parsing when XInclude cannot be switched
            // off.
            disableXInclude(this)
            isExpandEntityReferences = false
            isValidating = false
            // Each flag is set quietly, so a parser that lacks the flag continues with the text
            // pre-scans and the post-parse node walk as the remaining checks.
            setFeatureQuietly("http://javax.xml.XMLConstants/feature/secure-processing", true)
            // Disallow DOCTYPE declarations entirely.
            setFeatureQuietly("http://apache.org/xml/features/disallow-doctype-decl", true)
            // Disable all external entity and DTD access; unsupported features are ignored,
            // the pre-scan above still applies.
            setFeatureQuietly("http://xml.org/sax/features/external-general-entities", false)
            setFeatureQuietly("http://xml.org/sax/features/external-parameter-entities", false)
            setFeatureQuietly("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            // JAXP property: block external DTD/schema access — may not be supported by all parsers.
            setAttributeQuietly("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
            setAttributeQuietly("http://javax.xml.XMLConstants/property/accessExternalSchema", "")
        }
        val document: Document = try {
            val builder = factory.newDocumentBuilder().apply {
                // The resolver throws for every entity lookup, so even a declaration that slipped
                // past the pre-scan cannot load external content.
                setEntityResolver { _, _ -> throw SAXException("External XML entities are forbidden") }
            }
            builder.parse(InputSource(StringReader(xml)))
        } catch (e: XmlSecurityException) {
            throw e
        } catch (e: SAXException) {
            // Any SAX error whose message contains "DOCTYPE" or "entity", in any letter case, is
            // reported as a security rejection. All other SAX errors become format errors that
            // keep the original as cause.
            val msg = e.message.orEmpty()
            if (msg.contains("DOCTYPE", ignoreCase = true) || msg.contains("entity", ignoreCase = true)) {
                throw XmlSecurityException("Onveilige XML geweigerd: DOCTYPE/entity")
            }
            throw XmlFormatException("Ongeldige XML-response", e)
        } catch (e: Exception) {
            // This covers remaining failures, such as ParserConfigurationException from
            // newDocumentBuilder or an IOException from the reader, and wraps them with their
            // cause.
            throw XmlFormatException("Fout bij parsen van XML-response", e)
        }
        // This runs after a successful parse, so DOCTYPE or entity-reference nodes that a lenient
        // parser kept still lead to rejection.
        assertNoForbiddenNodes(document)
        return document
    }

    // ── Sonos device description ─────────────────────────────────────────────

    fun parseDeviceDescription(xml: String): SonosDeviceDescription {
        val document = parseSecureXmlDocument(xml)
        val root = document.documentElement
        // Only a direct child of the root counts as the device element. Nested device elements are
        // never chosen here.
        val deviceEl = findFirstDirectChild(root, "device")
            ?: throw XmlFormatException("Ontbrekend <device> element in device_description.xml")

        val deviceType = directChildText(deviceEl, "deviceType").orEmpty()
        // This is a substring test, so any deviceType text containing the ZonePlayer:1 URN passes.
        if (!deviceType.contains(DEVICE_TYPE_ZONE_PLAYER)) {
            throw XmlFormatException("Apparaat is geen Sonos ZonePlayer:1")
        }

        val udn = directChildText(deviceEl, "UDN")
            ?.takeIf { it.isNotBlank() }
            ?: throw XmlFormatException("Ontbrekend <UDN> in device_description.xml")

        // removePrefix strips "uuid:" only when present: "uuid:ABC123" becomes "ABC123", and a
        // value without the prefix is kept as is.
        val uuid = udn.removePrefix("uuid:")
        val roomName = directChildText(deviceEl, "roomName").orEmpty()
        val friendlyName = directChildText(deviceEl, "friendlyName").orEmpty()
        val modelName = directChildText(deviceEl, "modelName").orEmpty()
        val modelNumber = directChildText(deviceEl, "modelNumber").orEmpty()
        val softwareVersion = directChildText(deviceEl, "softwareVersion").orEmpty()
        // Numeric fields are null when the element is absent or its trimmed text is not an
        // integer.
        val swGen = directChildText(deviceEl, "swGen")?.toIntOrNull()
        val macAddress = directChildText(deviceEl, "MACAddress")
        val serialNumber = directChildText(deviceEl, "serialNum")
        val sslPort = directChildText(deviceEl, "SSLPort")?.toIntOrNull()
        val hhSslPort = directChildText(deviceEl, "securehhSSLPort")?.toIntOrNull()

        val services = mutableListOf<SonosServiceDescriptor>()
        // getElementsByTagNameNS searches all descendants, so services declared by embedded
        // devices below this device are collected too.
        val serviceNodes = deviceEl.getElementsByTagNameNS("*", "service")
        for (i in 0 until serviceNodes.length) {
            val service = serviceNodes.item(i) as? Element ?: continue
            val serviceType = directChildText(service, "serviceType").orEmpty()
            val serviceId = directChildText(service, "serviceId").orEmpty()
            val controlUrl = directChildText(service, "controlURL").orEmpty()
            val eventSubUrl = directChildText(service, "eventSubURL").orEmpty()
            val scpdUrl = directChildText(service, "SCPDURL").orEmpty()
            // Services without a type or control URL are skipped. The other three URLs may be
            // empty strings.
            if (serviceType.isNotBlank() && controlUrl.isNotBlank()) {
                services += SonosServiceDescriptor(
                    serviceType = serviceType,
                    serviceId = serviceId,
                    controlUrl = controlUrl,
                    eventSubUrl = eventSubUrl,
                    scpdUrl = scpdUrl,
                )
            }
        }

        return SonosDeviceDescription(
            deviceType = deviceType,
            udn = udn,
            rinconId = uuid,
            friendlyName = friendlyName,
            roomName = roomName,
            modelName = modelName,
            modelNumber = modelNumber,
            softwareVersion = softwareVersion,
            swGen = swGen,
            macAddress = macAddress,
            serialNum = serialNumber,
            sslPort = sslPort,
            securehhSslPort = hhSslPort,
            services = services,
        )
    }

    // ── ZoneGroupTopology ─────────────────────────────────────────────────────

    fun parseZoneGroupStateSoap(soapXml: String): SonosTopologySnapshot {
        val document = parseSecureXmlDocument(soapXml)
        throwIfSoapFault(document)
        // The ZoneGroupState text is itself an escaped XML document. textContent decodes it, and
        // it is parsed a second time with the same checks.
        val inner = findElementText(findSoapBody(document), "ZoneGroupState")
            ?: throw XmlFormatException("Ontbrekend <ZoneGroupState> in GetZoneGroupStateResponse")
        return parseZoneGroupStateXml(inner)
    }

    fun parseZoneGroupStateXml(innerXml: String): SonosTopologySnapshot {
        val doc = parseSecureXmlDocument(innerXml)
        // ZoneGroup elements are found at any depth and in any namespace.
        val groupNodes = doc.getElementsByTagNameNS("*", "ZoneGroup")
        val groups = mutableListOf<SonosZoneGroup>()
        for (i in 0 until groupNodes.length) {
            val groupEl = groupNodes.item(i) as? Element ?: continue
            val coordinator = groupEl.getAttribute("Coordinator").trim()
            val groupId = groupEl.getAttribute("ID").trim()
            // A group without a Coordinator attribute is skipped. A missing attribute reads as "",
            // because DOM getAttribute returns an empty string. A group whose members are all
            // rejected is also dropped, at the members.isNotEmpty() check below.
            if (coordinator.isEmpty()) continue
            val members = mutableListOf<SonosZoneGroupMember>()
            // Only direct children named ZoneGroupMember count, so elements nested deeper inside a
            // member never become members.
            val memberNodes = groupEl.childNodes
            for (j in 0 until memberNodes.length) {
                val memberEl = memberNodes.item(j) as? Element ?: continue
                if (localNameOf(memberEl) != "ZoneGroupMember") continue
                val uuid = memberEl.getAttribute("UUID").trim().takeIf { it.isNotEmpty() } ?: continue
                val location = memberEl.getAttribute("Location").trim()
                // The IP comes from the Location URL under the read-only discovery policy. Any
                // failure there yields a null IP, but the member is still kept.
                val ip = try {
                    SonosEndpointPolicy.validateEndpointUrl(
                        location,
                        SonosEndpointPolicy.EndpointMode.DISCOVERY_READ_ONLY,
                    ).hostIp
                } catch (e: Exception) {
                    null
                }
                val invisibleAttr = memberEl.getAttribute("Invisible").trim()
                // Only "1" or "true" in any case marks the member invisible. An absent or other
                // value means visible.
                val invisible = invisibleAttr == "1" || invisibleAttr.equals("true", ignoreCase = true)
                members += SonosZoneGroupMember(
                    uuid = uuid,
                    locationIp = ip,
                    zoneName = memberEl.getAttribute("ZoneName").trim(),
                    softwareVersion = memberEl.getAttribute("SoftwareVersion").trim(),
                    swGen = memberEl.getAttribute("SWGen").trim().toIntOrNull(),
                    sslPort = memberEl.getAttribute("SSLPort").trim().toIntOrNull(),
                    hhSslPort = memberEl.getAttribute("HHSSLPort").trim().toIntOrNull(),
                    invisible = invisible,
                )
            }
            if (members.isNotEmpty()) {
                groups += SonosZoneGroup(
                    id = groupId,
                    coordinatorUuid = coordinator,
                    members = members,
                )
            }
        }
        return SonosTopologySnapshot(groups)
    }

    // ── AVTransport getters ───────────────────────────────────────────────────

    fun parseTransportInfoSoap(soapXml: String): SonosTransportInfo {
        // The transport state text may be null when the element is missing, and fromWire receives
        // it as is. The status and speed fields default to empty strings.
        val document = parseSecureXmlDocument(soapXml)
        throwIfSoapFault(document)
        val body = findSoapBody(document)
        return SonosTransportInfo(
            currentTransportState = SonosTransportState.fromWire(
                findElementText(body, "CurrentTransportState"),
            ),
            currentTransportStatus = findElementText(body, "CurrentTransportStatus").orEmpty(),
            currentSpeed = findElementText(body, "CurrentSpeed").orEmpty(),
        )
    }

    fun parsePositionInfoSoap(soapXml: String): SonosPositionInfo {
        val document = parseSecureXmlDocument(soapXml)
        throwIfSoapFault(document)
        val body = findSoapBody(document)
        val duration = findElementText(body, "TrackDuration").orEmpty()
        val relTime = findElementText(body, "RelTime").orEmpty()
        // Counters default to 0 when missing or non-numeric. The two duration fields keep the raw
        // text next to the millisecond value, which is null for "NOT_IMPLEMENTED".
        return SonosPositionInfo(
            track = findElementText(body, "Track")?.toIntOrNull() ?: 0,
            trackDurationRaw = duration,
            trackDurationMs = parseTimeToMs(duration),
            trackMetaData = findElementText(body, "TrackMetaData").orEmpty(),
            trackUri = findElementText(body, "TrackURI").orEmpty(),
            relTimeRaw = relTime,
            relTimeMs = parseTimeToMs(relTime),
            absTimeRaw = findElementText(body, "AbsTime").orEmpty(),
            relCount = findElementText(body, "RelCount")?.toIntOrNull() ?: 0,
            absCount = findElementText(body, "AbsCount")?.toIntOrNull() ?: 0,
        )
    }

    fun parseMediaInfoSoap(soapXml: String): SonosMediaInfo {
        val document = parseSecureXmlDocument(soapXml)
        throwIfSoapFault(document)
        val body = findSoapBody(document)
        val duration = findElementText(body, "MediaDuration").orEmpty()
        return SonosMediaInfo(
            nrTracks = findElementText(body, "NrTracks")?.toIntOrNull() ?: 0,
            mediaDurationRaw = duration,
            mediaDurationMs = parseTimeToMs(duration),
            currentUri = findElementText(body, "CurrentURI").orEmpty(),
            currentUriMetaData = findElementText(body, "CurrentURIMetaData").orEmpty(),
            nextUri = findElementText(body, "NextURI").orEmpty(),
            nextUriMetaData = findElementText(body, "NextURIMetaData").orEmpty(),
            playMedium = findElementText(body, "PlayMedium").orEmpty(),
        )
    }

    /**
     * A missing or non-integer volume throws. A parsed value is clamped, so 130 becomes 100 and -5
     * becomes 0.
     */
    fun parseVolumeSoap(soapXml: String): Int {
        val document = parseSecureXmlDocument(soapXml)
        throwIfSoapFault(document)
        val raw = findElementText(findSoapBody(document), "CurrentVolume")?.trim()
            ?: throw XmlFormatException("Ontbrekend of ongeldig <CurrentVolume>")
        val volume = raw.toIntOrNull()
            ?: throw XmlFormatException("Ontbrekend of ongeldig <CurrentVolume>")
        return volume.coerceIn(0, 100)
    }

    fun parseMuteSoap(soapXml: String): Boolean {
        val document = parseSecureXmlDocument(soapXml)
        throwIfSoapFault(document)
        val text = findElementText(findSoapBody(document), "CurrentMute")?.trim()
            ?: throw XmlFormatException("Ontbrekend <CurrentMute>")
        // Only "1" or "true" in any case means muted. "0", "false" and any other text mean not
        // muted.
        return text == "1" || text.equals("true", ignoreCase = true)
    }

    /**
     * This is stricter than the getters. The root must be a SOAP Envelope with exactly one Body
     * child, holding exactly one element in namespace expectedService named expectedAction plus
     * "Response". For example, ("…AVTransport:1", "Play") requires a single PlayResponse in that
     * namespace. Whitespace and other non-element children are ignored. The fault check comes
     * first, so a device error surfaces as a transport exception rather than a mismatch.
     */
    fun validateVoidSoapResponse(
        soapXml: String,
        expectedService: String,
        expectedAction: String,
    ) {
        val document = parseSecureXmlDocument(soapXml)
        throwIfSoapFault(document)
        val envelope = document.documentElement
        if (envelope.namespaceURI != SOAP_ENV_NS || envelope.localName != "Envelope") {
            throw XmlFormatException("Ongeldige SOAP Envelope")
        }
        val bodies = (0 until envelope.childNodes.length)
            .mapNotNull { envelope.childNodes.item(it) as? Element }
            .filter { it.namespaceURI == SOAP_ENV_NS && it.localName == "Body" }
        if (bodies.size != 1) throw XmlFormatException("Ongeldige SOAP Body")
        val response = (0 until bodies.single().childNodes.length)
            .mapNotNull { bodies.single().childNodes.item(it) as? Element }
        if (response.size != 1 ||
            response.single().namespaceURI != expectedService ||
            response.single().localName != "${expectedAction}Response"
        ) {
            throw XmlFormatException("SOAP response hoort niet bij de aangevraagde actie")
        }
    }

    /**
     * Returns null when the reply holds no Fault element and does not throw for a fault. Parse and
     * security failures still throw.
     */
    fun parseSoapFault(soapXml: String): SonosSoapFault? {
        return extractSoapFault(parseSecureXmlDocument(soapXml))
    }

    // ── Time helpers ──────────────────────────────────────────────────────────

    /**
     * Parses Sonos `H:MM:SS[.fff]` time strings into milliseconds.
     * Returns `null` for `NOT_IMPLEMENTED` or unparseable values.
     */
    fun parseTimeToMs(raw: String?): Long? {
        // Example: "1:02:03.5" splits into "1:02:03" and fraction "5", which is padded to 500,
        // giving (3600 + 120 + 3) × 1000 + 500 = 3723500. Fraction digits beyond three are cut, so
        // ".12345" gives 123 ms. Hours are unbounded, minutes and seconds must be 0..59, and
        // "02:03" returns null because it has only two parts.
        if (raw == null) return null
        val trimmed = raw.trim()
        if (trimmed.isEmpty() || trimmed.equals("NOT_IMPLEMENTED", ignoreCase = true)) return null
        val dotIdx = trimmed.indexOf('.')
        val wholePart = if (dotIdx >= 0) trimmed.substring(0, dotIdx) else trimmed
        val fracPart = if (dotIdx >= 0) trimmed.substring(dotIdx + 1) else ""
        val parts = wholePart.split(':')
        if (parts.size != 3) return null
        val h = parts[0].toLongOrNull()?.takeIf { it >= 0 } ?: return null
        val m = parts[1].toLongOrNull()?.takeIf { it in 0..59 } ?: return null
        val s = parts[2].toLongOrNull()?.takeIf { it in 0..59 } ?: return null
        val frac = if (fracPart.isEmpty()) 0L else {
            fracPart.take(3).padEnd(3, '0').toLongOrNull()?.takeIf { it in 0..999 } ?: return null
        }
        return (h * 3600 + m * 60 + s) * 1000 + frac
    }

    /**
     * Formats milliseconds as a Sonos `HH:MM:SS` REL_TIME string (truncated to whole seconds,
     * non-negative, hours not capped).
     */
    fun formatTimeRelTime(positionMs: Long): String {
        // Negative input becomes "00:00:00", and milliseconds are truncated: 3723999 ms gives
        // "01:02:03". Hours widen past two digits, so 100 hours gives "100:00:00". Locale.US keeps
        // the digits ASCII.
        val totalSec = (positionMs.coerceAtLeast(0L)) / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
    }

    // ── Internal DOM helpers ──────────────────────────────────────────────────

    private fun extractSoapFault(doc: Document): SonosSoapFault? {
        val faultNodes = doc.getElementsByTagNameNS(SOAP_ENV_NS, "Fault")
        // The lookup prefers a Fault in the SOAP envelope namespace. Otherwise it takes the first
        // element whose qualified name is exactly "Fault", as getElementsByTagName matches on the
        // prefixed name.
        val faultEl = (if (faultNodes.length > 0) faultNodes.item(0) as? Element else null)
            ?: doc.getElementsByTagName("Fault").let { list ->
                if (list.length > 0) list.item(0) as? Element else null
            }
            ?: return null
        val faultCode = findElementText(faultEl, "faultcode").orEmpty()
        val faultString = findElementText(faultEl, "faultstring").orEmpty()
        val upnpError = findFirstByLocalName(faultEl, "UPnPError")
        // The UPnPError block is searched at any depth inside the fault. Its code becomes null
        // when absent or not an integer.
        val errorCode = upnpError?.let { findElementText(it, "errorCode") }?.trim()?.toIntOrNull()
        val errorDesc = upnpError?.let { findElementText(it, "errorDescription") }?.trim()
        return SonosSoapFault(
            faultCode = faultCode,
            faultString = faultString,
            upnpErrorCode = errorCode,
            upnpErrorDescription = errorDesc,
        )
    }

    private fun throwIfSoapFault(doc: Document) {
        val fault = extractSoapFault(doc) ?: return
        // The message detail prefers the UPnP description, then faultstring, then a fixed text.
        // The code shown is the UPnP error code when present, else faultcode. For example, UPnP
        // code 701 with description "Transition not available" yields "(701): Transition not
        // available" in the message.
        val detail = fault.upnpErrorDescription?.takeIf { it.isNotBlank() }
            ?: fault.faultString.takeIf { it.isNotBlank() }
            ?: "Onbekende SOAP-fout"
        throw SonosTransportException(
            SonosTransportError.SoapFaultError(
                fault = fault,
                userMessage = "Sonos fout (${fault.upnpErrorCode ?: fault.faultCode}): $detail",
            ),
        )
    }

    /**
     * A Body in the SOAP namespace wins. The fallback accepts the first element with local name
     * Body at any depth below the root.
     */
    private fun findSoapBody(doc: Document): Element {
        val nodes = doc.getElementsByTagNameNS(SOAP_ENV_NS, "Body")
        if (nodes.length > 0) {
            (nodes.item(0) as? Element)?.let { return it }
        }
        return findFirstByLocalName(doc.documentElement, "Body")
            ?: throw XmlFormatException("Ontbrekend SOAP Body element")
    }

    /**
     * Matching is by local name, so the prefix does not matter. Only the element's immediate
     * children are checked.
     */
    private fun findFirstDirectChild(parent: Element, localName: String): Element? {
        val children = parent.childNodes
        for (i in 0 until children.length) {
            val el = children.item(i) as? Element ?: continue
            if (localNameOf(el) == localName) return el
        }
        return null
    }

    private fun directChildText(parent: Element, localName: String): String? =
        findFirstDirectChild(parent, localName)?.textContent?.trim()

    /**
     * Both lookups search descendants only, never root itself, and return the first match in
     * document order. The tag-name fallback covers elements that have no localName.
     */
    private fun findFirstByLocalName(root: Element, localName: String): Element? {
        val byNs = root.getElementsByTagNameNS("*", localName)
        if (byNs.length > 0) return byNs.item(0) as? Element
        val byTag = root.getElementsByTagName(localName)
        if (byTag.length > 0) return byTag.item(0) as? Element
        return null
    }

    /**
     * textContent joins all descendant text and is not trimmed here. Callers trim where the value
     * is parsed.
     */
    private fun findElementText(root: Element, localName: String): String? =
        findFirstByLocalName(root, localName)?.textContent

    /**
     * "u:Play" gives "Play". A name without a colon is returned whole, because substringAfter
     * returns the input when the delimiter is missing.
     */
    private fun localNameOf(el: Element): String =
        el.localName ?: el.tagName.substringAfter(':')

    /**
     * This recursive walk visits every node once, so the recursion depth equals the element
     * nesting depth. A DOCTYPE or entity-reference node anywhere rejects the whole document.
     */
    private fun assertNoForbiddenNodes(node: Node) {
        if (node.nodeType == Node.DOCUMENT_TYPE_NODE ||
            node.nodeType == Node.ENTITY_REFERENCE_NODE
        ) {
            throw XmlSecurityException("Verboden XML node type gedetecteerd")
        }
        val children = node.childNodes
        for (i in 0 until children.length) {
            assertNoForbiddenNodes(children.item(i))
        }
    }

    /**
     * Turns off XInclude processing. A parser that refuses the call is only tolerated when it is
     * Android's Harmony implementation; any other parser is rejected.
     */
    internal fun disableXInclude(factory: DocumentBuilderFactory) {
        // Only UnsupportedOperationException is caught, so any other error from the setter
        // propagates to the caller.
        try {
            factory.isXIncludeAware = false
        } catch (e: UnsupportedOperationException) {
            if (factory.javaClass.name != "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl") {
                throw XmlSecurityException("XML-parser kan XInclude niet veilig uitschakelen")
            }
        }
    }

    /**
     * runCatching also catches Errors. Anything other than the three listed types is rethrown
     * unchanged, and AbstractMethodError covers implementations that lack setFeature.
     */
    private fun DocumentBuilderFactory.setFeatureQuietly(name: String, value: Boolean) {
        // Parsers that do not support a feature flag are tolerated; other failures propagate.
        runCatching { setFeature(name, value) }.onFailure { e ->
            when (e) {
                is ParserConfigurationException,
                is AbstractMethodError,
                is UnsupportedOperationException,
                -> Unit
                else -> throw e
            }
        }
    }

    /**
     * JAXP reports an unrecognised attribute with IllegalArgumentException, which is tolerated
     * here like a missing method.
     */
    private fun DocumentBuilderFactory.setAttributeQuietly(name: String, value: Any) {
        runCatching { setAttribute(name, value) }.onFailure { e ->
            when (e) {
                is IllegalArgumentException,
                is AbstractMethodError,
                is UnsupportedOperationException,
                -> Unit
                else -> throw e
            }
        }
    }

    /**
     * Both exception types extend IllegalArgumentException, as do the require failures in
     * buildSoapEnvelope. Callers catching IllegalArgumentException therefore receive all of them.
     */
    class XmlFormatException(message: String, cause: Throwable? = null) :
        IllegalArgumentException(message, cause)

    /**
     * This type takes no cause, so a SAX error mapped to it carries only the fixed message.
     */
    class XmlSecurityException(message: String) : IllegalArgumentException(message)
}
