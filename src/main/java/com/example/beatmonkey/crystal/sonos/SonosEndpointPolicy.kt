/*
 * Checks URLs and addresses before they are sent to Sonos speakers or passed to them for playback.
 * Local endpoints must use a strict dotted RFC1918 IPv4 host with an exact "ip:port" authority, a
 * scheme/port pair chosen by mode, and a path from a fixed allowlist; accepted endpoints come back
 * as ValidatedEndpoint. SSDP replies must also match the packet's source IP, and the build helpers
 * assemble a URL and then run it through the same validator. Public stream URLs are checked the
 * other way round: HTTPS to a public host, with local names and non-public or non-canonical
 * numeric IPs rejected. Every rejection throws PolicyViolationException.
 */
package com.example.beatmonkey.crystal.sonos

import java.net.URI
import java.util.Locale

/**
 * Fail-closed policy for Sonos UPnP/SSDP endpoints and public stream URLs.
 */
object SonosEndpointPolicy {

    /**
     * Used for control and for HTTPS discovery; the HTTP port is accepted only in discovery mode.
     */
    const val PORT_HTTPS = 1443
    const val PORT_HTTP_DISCOVERY = 1400

    const val PATH_DEVICE_DESCRIPTION = "/xml/device_description.xml"
    const val PATH_ZONE_GROUP_TOPOLOGY_CONTROL = "/ZoneGroupTopology/Control"
    const val PATH_AV_TRANSPORT_CONTROL = "/MediaRenderer/AVTransport/Control"
    const val PATH_RENDERING_CONTROL = "/MediaRenderer/RenderingControl/Control"
    const val PATH_GROUP_RENDERING_CONTROL = "/MediaRenderer/GroupRenderingControl/Control"
    const val PATH_CONNECTION_MANAGER_CONTROL = "/MediaRenderer/ConnectionManager/Control"
    const val PATH_QUEUE_CONTROL = "/MediaRenderer/Queue/Control"
    const val PATH_DEVICE_PROPERTIES_CONTROL = "/DeviceProperties/Control"
    const val PATH_GROUP_MANAGEMENT_CONTROL = "/GroupManagement/Control"

    /**
     * Discovery may reach only these two read paths; both also appear in the control allowlist.
     */
    val ALLOWED_DISCOVERY_PATHS = setOf(
        PATH_DEVICE_DESCRIPTION,
        PATH_ZONE_GROUP_TOPOLOGY_CONTROL,
    )

    val ALLOWED_CONTROL_PATHS = setOf(
        PATH_DEVICE_DESCRIPTION,
        PATH_ZONE_GROUP_TOPOLOGY_CONTROL,
        PATH_AV_TRANSPORT_CONTROL,
        PATH_RENDERING_CONTROL,
        PATH_GROUP_RENDERING_CONTROL,
        PATH_CONNECTION_MANAGER_CONTROL,
        PATH_QUEUE_CONTROL,
        PATH_DEVICE_PROPERTIES_CONTROL,
        PATH_GROUP_MANAGEMENT_CONTROL,
    )

    /**
     * Selects which scheme/port pairs and which path allowlist validateEndpointUrl enforces.
     */
    enum class EndpointMode {
        /** UPnP control over mandatory HTTPS :1443. */
        CONTROL_HTTPS,

        /** Read-only UPnP discovery over HTTPS :1443 or HTTP :1400. */
        DISCOVERY_READ_ONLY,
    }

    data class ValidatedEndpoint(
        val scheme: String,
        val hostIp: String,
        val port: Int,
        val path: String,
    ) {
        fun toUrlString(): String = "$scheme://$hostIp:$port$path"
    }

    /**
     * Extends IllegalArgumentException, so callers that catch that type also catch policy
     * rejections.
     */
    class PolicyViolationException(message: String) : IllegalArgumentException(message)

    /**
     * Returns the trimmed address when it is a private dotted quad, otherwise null. Control
     * characters are checked before trimming, so a trailing tab or newline rejects the input,
     * while surrounding spaces are trimmed away.
     */
    fun validateLocalIpv4(host: String?): String? {
        if (host == null || hasAsciiControlChar(host)) return null
        val normalized = host.trim()
        if (normalized.isEmpty() || normalized.length > 15) return null
        if (!STRICT_IPV4_REGEX.matches(normalized)) return null
        val octets = parseIpv4Octets(normalized) ?: return null
        return normalized.takeIf { isRfc1918(octets) }
    }

    fun isValidLocalIpv4(host: String?): Boolean = validateLocalIpv4(host) != null

    /**
     * Throws instead of returning null, with a separate message when the input contains control
     * characters.
     */
    fun requireManualLocalIpv4(input: String?): String {
        if (input != null && hasAsciiControlChar(input)) {
            throw PolicyViolationException("Ongeldige tekens in lokaal RFC1918 IPv4-adres")
        }
        return validateLocalIpv4(input)
            ?: throw PolicyViolationException("Ongeldig lokaal RFC1918 IPv4-adres voor Sonos speaker")
    }

    /**
     * Checks run from cheapest to most specific: null and characters, URI syntax,
     * userinfo/query/fragment, host, exact authority, and then the scheme, port and path for the
     * mode.
     */
    fun validateEndpointUrl(url: String?, mode: EndpointMode): ValidatedEndpoint {
        if (url == null) throw PolicyViolationException("Lege Sonos endpoint-URL")
        if (hasAsciiControlChar(url)) {
            throw PolicyViolationException("Ongeldige tekens in Sonos endpoint-URL")
        }

        val raw = url.trim()
        if (raw.isEmpty()) throw PolicyViolationException("Lege Sonos endpoint-URL")
        // After trimming, any space inside the string is also rejected, so the URI parser never
        // receives embedded whitespace.
        if (raw.any { it.isWhitespace() || it.code < 0x20 || it.code == 0x7f }) {
            throw PolicyViolationException("Ongeldige tekens in Sonos endpoint-URL")
        }

        val uri = try {
            URI(raw)
        } catch (_: Exception) {
            throw PolicyViolationException("Ongeldige URI-syntaxis voor Sonos endpoint")
        }
        if (uri.rawUserInfo != null || uri.rawAuthority?.contains('@') == true) {
            throw PolicyViolationException("Userinfo is niet toegestaan in Sonos endpoint-URL")
        }
        if (uri.rawFragment != null || uri.rawQuery != null) {
            throw PolicyViolationException("Query of fragment is niet toegestaan in Sonos endpoint-URL")
        }

        val scheme = uri.scheme?.lowercase(Locale.ROOT)
            ?: throw PolicyViolationException("Ontbrekend schema in Sonos endpoint-URL")
        val host = uri.host
            ?: throw PolicyViolationException("Ontbrekende host in Sonos endpoint-URL")
        val hostIp = validateLocalIpv4(host)
            ?: throw PolicyViolationException("Alleen lokale RFC1918 IPv4-adressen zijn toegestaan")

        // URI.port is -1 when no port is written.
        val port = uri.port
        val path = uri.rawPath ?: ""
        val canonicalAuthority = "$hostIp:$port"
        if (uri.rawAuthority != canonicalAuthority) {
            throw PolicyViolationException("Niet-canonieke autoriteit in Sonos endpoint-URL")
        }

        when (mode) {
            EndpointMode.CONTROL_HTTPS -> {
                if (scheme != "https" || port != PORT_HTTPS) {
                    throw PolicyViolationException("Sonos control vereist HTTPS op poort 1443")
                }
                // The raw path must match exactly, so a trailing slash, percent-encoding or an
                // empty path fails.
                if (path !in ALLOWED_CONTROL_PATHS) {
                    throw PolicyViolationException("Niet-toegestaan Sonos control-pad")
                }
            }
            EndpointMode.DISCOVERY_READ_ONLY -> {
                val httpsDiscovery = scheme == "https" && port == PORT_HTTPS
                val httpDiscovery = scheme == "http" && port == PORT_HTTP_DISCOVERY
                if (!httpsDiscovery && !httpDiscovery) {
                    throw PolicyViolationException("Niet-toegestaan schema/poort voor Sonos discovery")
                }
                if (path !in ALLOWED_DISCOVERY_PATHS) {
                    throw PolicyViolationException("Niet-toegestaan pad voor read-only Sonos discovery")
                }
            }
        }

        return ValidatedEndpoint(scheme, hostIp, port, path)
    }

    /**
     * An SSDP LOCATION is accepted only if the sender is private, the URL passes discovery mode,
     * it points at the device description, and its host equals the packet source.
     */
    fun validateSsdpLocation(locationHeader: String?, packetSourceIp: String?): ValidatedEndpoint {
        val packetIp = validateLocalIpv4(packetSourceIp)
            ?: throw PolicyViolationException("SSDP-antwoord afkomstig van niet-RFC1918 bron-IP")
        val endpoint = validateEndpointUrl(locationHeader, EndpointMode.DISCOVERY_READ_ONLY)
        if (endpoint.path != PATH_DEVICE_DESCRIPTION) {
            throw PolicyViolationException("SSDP LOCATION moet verwijzen naar $PATH_DEVICE_DESCRIPTION")
        }
        // Both values are trimmed strict dotted quads, so plain string equality compares the
        // addresses.
        if (endpoint.hostIp != packetIp) {
            throw PolicyViolationException("SSDP LOCATION-host komt niet overeen met bron-IP van pakket")
        }
        return endpoint
    }

    /**
     * The IP is checked first for a clearer error; the assembled URL is then revalidated in
     * control mode, so a path outside the allowlist still throws.
     */
    fun buildControlUrl(ip: String, path: String): ValidatedEndpoint {
        val local = requireManualLocalIpv4(ip)
        return validateEndpointUrl(
            "https://$local:$PORT_HTTPS$path",
            EndpointMode.CONTROL_HTTPS,
        )
    }

    /**
     * Only the HTTPS form can be built here; the HTTP :1400 branch of discovery mode is reached
     * only through validateEndpointUrl and validateSsdpLocation.
     */
    fun buildDiscoveryUrl(ip: String, useHttps: Boolean, path: String): ValidatedEndpoint {
        if (!useHttps) {
            throw PolicyViolationException("Cleartext HTTP :1400 discovery wordt niet ondersteund; Sonos vereist HTTPS :1443")
        }
        val local = requireManualLocalIpv4(ip)
        return validateEndpointUrl(
            "https://$local:$PORT_HTTPS$path",
            EndpointMode.DISCOVERY_READ_ONLY,
        )
    }

    /**
     * Returns the trimmed input as given. Unlike local endpoints, a query is allowed, and any
     * hostname that is not a local name or a non-public IP passes.
     */
    fun validatePublicStreamUrl(url: String?): String {
        if (url == null) throw PolicyViolationException("Lege stream-URL voor Sonos afspelen")
        if (hasAsciiControlChar(url)) {
            throw PolicyViolationException("Ongeldige tekens in publieke stream-URL")
        }

        val raw = url.trim()
        if (raw.isEmpty()) throw PolicyViolationException("Lege stream-URL voor Sonos afspelen")
        if (raw.any { it.isWhitespace() || it.code < 0x20 || it.code == 0x7f }) {
            throw PolicyViolationException("Ongeldige tekens in publieke stream-URL")
        }

        val uri = try {
            URI(raw)
        } catch (_: Exception) {
            throw PolicyViolationException("Ongeldige URI-syntaxis voor publieke stream-URL")
        }
        // Sonos requires an https stream URL.
        if (!uri.scheme.equals("https", ignoreCase = true)) {
            throw PolicyViolationException("Sonos vereist een publieke HTTPS stream-URL")
        }
        if (uri.rawUserInfo != null || uri.rawAuthority?.contains('@') == true) {
            throw PolicyViolationException("Embedded credentials zijn niet toegestaan in stream-URL")
        }
        if (uri.rawFragment != null) {
            throw PolicyViolationException("Fragment is niet toegestaan in stream-URL")
        }

        val hostname = uri.host?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
            ?: throw PolicyViolationException("Ontbrekende host in publieke stream-URL")
        // URI.host keeps the brackets of an IPv6 literal, so either test catches such hosts.
        if (hostname.startsWith("[") || hostname.contains(":")) {
            throw PolicyViolationException("IPv6-literal is niet toegestaan in publieke stream-URL")
        }

        // Trailing dots are dropped before the name checks, e.g. "example.com." becomes
        // "example.com".
        val canonicalHostname = hostname.trimEnd('.')
        if (canonicalHostname.isEmpty()) {
            throw PolicyViolationException("Ontbrekende host in publieke stream-URL")
        }
        if (isLocalOrPrivateHostname(canonicalHostname)) {
            throw PolicyViolationException("Lokale hostnaam is niet toegestaan voor publieke stream-URL")
        }
        if (isAlternateOrNonCanonicalNumericIpHost(canonicalHostname)) {
            throw PolicyViolationException("Niet-canonieke numerieke IP-hostvorm is niet toegestaan voor stream-URL")
        }

        val numericOctets = parseIpv4Octets(canonicalHostname)
        if (numericOctets != null && (hostname != canonicalHostname || isNonPublicIpv4(numericOctets))) {
            throw PolicyViolationException("Niet-publiek IPv4-adres is niet toegestaan voor stream-URL")
        }

        // A missing port (-1) uses the scheme default; otherwise the port must fall between 1 and
        // 65535.
        if (uri.port != -1 && uri.port !in 1..65535) {
            throw PolicyViolationException("Ongeldige poort in publieke stream-URL")
        }
        return raw
    }

    /**
     * Suffix tests on the lowercased name with trailing dots already removed, so "printer.lan" and
     * "host.local" match.
     */
    private fun isLocalOrPrivateHostname(host: String): Boolean =
        host == "localhost" ||
            host.endsWith(".localhost") ||
            host.endsWith(".local") ||
            host.endsWith(".internal") ||
            host.endsWith(".arpa") ||
            host.endsWith(".home") ||
            host.endsWith(".lan")

    /**
     * Returns false for names with more than four labels or any non-numeric label, so
     * "example.com" is not flagged here.
     */
    private fun isAlternateOrNonCanonicalNumericIpHost(host: String): Boolean {
        val labels = host.split('.')
        if (labels.isEmpty() || labels.size > 4) return false
        // Numeric-looking hosts that are not in strict form are rejected.
        if (labels.all { it.isNotEmpty() && (it.matches(DECIMAL_OR_OCTAL_PART_REGEX) || it.matches(HEX_PART_REGEX)) }) {
            // All labels look numeric; the host is flagged unless it is already strict, e.g.
            // "1.2.3" and "0xa.0.0.1" are flagged.
            return !host.matches(STRICT_IPV4_REGEX)
        }
        return false
    }

    private fun hasAsciiControlChar(value: String): Boolean =
        value.any { it.code < 0x20 || it.code == 0x7f }

    /**
     * Returns null unless the host is a strict dotted quad; the regex limits each part to 0..255,
     * so the integer parse always succeeds.
     */
    private fun parseIpv4Octets(host: String): IntArray? {
        if (!STRICT_IPV4_REGEX.matches(host)) return null
        val parts = host.split('.')
        if (parts.size != 4) return null
        val octets = IntArray(4)
        for (i in 0..3) {
            octets[i] = parts[i].toIntOrNull() ?: return null
        }
        return octets
    }

    private fun isRfc1918(o: IntArray): Boolean {
        val a = o[0]
        val b = o[1]
        return a == 10 ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168)
    }

    private fun isNonPublicIpv4(o: IntArray): Boolean {
        val a = o[0]
        val b = o[1]
        return isRfc1918(o) ||
            a == 0 ||
            a == 127 ||
            (a == 169 && b == 254) ||
            (a == 100 && b in 64..127) ||
            a >= 224
    }

    private val STRICT_IPV4_REGEX =
        Regex("^(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])){3}$")

    // Purely numeric labels, which some resolver stacks may treat as decimal or octal.
    private val DECIMAL_OR_OCTAL_PART_REGEX = Regex("^[0-9]+$")

    /**
     * Also matches a bare "0x" with no digits.
     */
    private val HEX_PART_REGEX = Regex("^0[xX][0-9a-fA-F]*$")
}
