/*
 * Decides whether a TLS certificate from a local speaker is accepted, without consulting the
 * system CA store. Both entry points end in verifyServerChain: the trust manager during the
 * handshake and the hostname verifier afterwards. It checks validity dates, key usage and the
 * CN/SAN device binding, plus the identity expected for the IP when one is given. It then requires
 * either a PKIX path to a pinned CA or an exact match with a pinned leaf. Pins and clock are read
 * through providers on every call, so new pins apply to the next connection without rebuilding the
 * socket factory. extractLeafInspectionInfo runs the same leaf checks without pins to collect the
 * values a new pin needs.
 */
package com.example.beatmonkey.crystal.sonos

import java.security.MessageDigest
import java.security.cert.CertPathValidator
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * TLS pinning voor lokale Sonos-speakers.
 *
 * Standaard system-CA-verificatie wordt niet gebruikt: een servercertificaat wordt alleen vertrouwd
 * als de keten aansluit op een gepinde CA of als het leaf-certificaat overeenkomt met een vertrouwde
 * device-pin uit [pinSetProvider].
 */
class SonosTlsConfig(
    private val pinSetProvider: () -> SonosPinSet = { emptyPinSet() },
    private val expectedIdentityForIp: (String) -> ExpectedSpeakerIdentity? = { null },
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // The lambda captures this one pin set for good; pins that change at runtime need the primary
    // constructor's provider instead.
    constructor(
        pinSet: SonosPinSet,
        expectedIdentityForIp: (String) -> ExpectedSpeakerIdentity? = { null },
        clockMs: () -> Long = { System.currentTimeMillis() },
    ) : this(
        pinSetProvider = { pinSet },
        expectedIdentityForIp = expectedIdentityForIp,
        clockMs = clockMs,
    )

    data class SonosPinSet(
        val pinnedCaCertificates: List<X509Certificate> = emptyList(),
        val pinnedLeafPins: List<PinnedLeafCert> = emptyList(),
    )

    data class ExpectedSpeakerIdentity(
        val udn: String? = null,
        val deviceId: String? = null,
    )

    // Only the two hashes, deviceId, udn and the millisecond window are read when matching; a
    // notBeforeMs or notAfterMs of zero or less switches the time window off.
    data class PinnedLeafCert(
        val label: String,
        val deviceId: String,
        val udn: String,
        val certSha256Hex: String,
        val spkiSha256Hex: String,
        val capturedAtUtc: String,
        val notBeforeUtc: String,
        val notAfterUtc: String,
        val notBeforeMs: Long = 0L,
        val notAfterMs: Long = 0L,
        val subjectCn: String = deviceId,
        val issuerCn: String = "",
        val trustedAtMs: Long = 0L,
    )

    // Built by extractAndVerifyDeviceBinding. A SAN value is null when the leaf has no URI SAN
    // with that prefix, and when present it already agrees with subjectCn.
    private data class CertDeviceBinding(
        val subjectCn: String,
        val sanDeviceId: String?,
        val sanUdn: String?,
    )

    // Extending CertificateException lets a throw from checkServerTrusted fail the handshake like
    // any other trust failure.
    class SonosTlsPinningException(message: String, cause: Throwable? = null) :
        CertificateException(message, cause)

    val trustManager: X509TrustManager = object : X509TrustManager {
        // Reads the provider on each call, so the advertised issuers follow the current pin set.
        override fun getAcceptedIssuers(): Array<X509Certificate> =
            pinSetProvider().pinnedCaCertificates.toTypedArray()

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            throw CertificateException("Client-certificaatauthenticatie wordt niet gebruikt")
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // The trust manager has no peer IP, so no expected identity is passed; the per-speaker
            // identity check happens only in verifySession.
            verifyServerChain(chain, expectedIdentity = null)
        }
    }

    val hostnameVerifier: HostnameVerifier = HostnameVerifier { hostname, session ->
        verifySession(hostname, session)
    }

    // Created on first use. The context holds trustManager, which reads the providers per call, so
    // this single factory stays current. The null key managers mean no client certificate is
    // offered.
    val sslSocketFactory: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustManager), null)
        }.socketFactory
    }

    // Never throws: every failure becomes false. The value returned by validateLocalIpv4 is the
    // key used to look up the expected identity.
    fun verifySession(hostname: String?, session: SSLSession?): Boolean {
        val ip = SonosEndpointPolicy.validateLocalIpv4(hostname) ?: return false
        val peerCertificates = try {
            session?.peerCertificates
        } catch (e: SSLPeerUnverifiedException) {
            null
        } ?: return false
        val peerChain = peerCertificates.mapNotNull { it as? X509Certificate }
        // The whole chain is rejected if any entry is not X.509, because silently dropping it
        // would validate a different chain than the peer sent.
        if (peerChain.size != peerCertificates.size || peerChain.isEmpty()) return false
        return try {
            val expected = expectedIdentityForIp(ip)
            verifyServerChain(peerChain.toTypedArray(), expected)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun verifyServerChain(
        chain: Array<out X509Certificate>?,
        expectedIdentity: ExpectedSpeakerIdentity?,
    ) {
        // Null and empty chains both end here, before chain[0] is read.
        if (chain.isNullOrEmpty()) {
            throw SonosTlsPinningException("Lege TLS-certificaatketen van Sonos speaker")
        }
        val leaf = chain[0]
        // The clock is read once, so the leaf, the CA path and the pin window are all judged at
        // the same instant.
        val nowMs = clockMs()
        val now = Date(nowMs)
        try {
            leaf.checkValidity(now)
        } catch (e: Exception) {
            throw SonosTlsPinningException(
                "Sonos TLS-certificaat is verlopen of nog niet geldig",
                e,
            )
        }

        verifyKeyUsageAndEku(leaf)
        val binding = extractAndVerifyDeviceBinding(leaf)
        expectedIdentity?.let { expected ->
            val expectedUdn = expected.udn?.let(SonosTopologySnapshot::stripUuidPrefix)
            // A blank expected UDN skips this check. Otherwise the leaf must carry a SAN UDN, and
            // a leaf without one fails.
            if (!expectedUdn.isNullOrBlank()) {
                val certUdn = binding.sanUdn?.let(SonosTopologySnapshot::stripUuidPrefix)
                if (certUdn == null || !certUdn.equals(expectedUdn, ignoreCase = true)) {
                    throw SonosTlsPinningException(
                        "Sonos TLS-certificaat UDN komt niet overeen met verwachte speaker",
                    )
                }
            }
            // If deviceId is null it is derived from the expected UDN. A deviceId of only spaces
            // trims to "", which is not null, so it neither falls back nor triggers the CN check
            // below.
            val expectedDeviceId = expected.deviceId?.trim()?.uppercase()
                ?: SonosTopologySnapshot.extractDeviceIdFromRincon(expectedUdn)
            if (!expectedDeviceId.isNullOrBlank() &&
                !binding.subjectCn.equals(expectedDeviceId, ignoreCase = true)
            ) {
                throw SonosTlsPinningException(
                    "Sonos TLS-certificaat device-ID komt niet overeen met speaker",
                )
            }
        }

        val pinSet = pinSetProvider()
        val caMatched = if (pinSet.pinnedCaCertificates.isNotEmpty()) {
            verifyAgainstPinnedCas(chain, pinSet.pinnedCaCertificates, now)
        } else {
            false
        }
        // Leaf pins are tried only after the CA path fails; a successful CA match makes them
        // irrelevant.
        val leafMatched = if (!caMatched) {
            verifyAgainstPinnedLeaf(leaf, binding, pinSet.pinnedLeafPins, nowMs)
        } else {
            false
        }

        if (!caMatched && !leafMatched) {
            // Example: with no pins at all, the user is asked to confirm the device first. With
            // only leaf pins and a one-certificate chain, rotation is suggested. A two-certificate
            // chain with only leaf pins gets the generic message.
            val message = when {
                pinSet.pinnedCaCertificates.isEmpty() && pinSet.pinnedLeafPins.isEmpty() ->
                    "Sonos speaker-certificaat nog niet vertrouwd; bevestig eerst het apparaatcertificaat"
                pinSet.pinnedCaCertificates.isEmpty() && chain.size == 1 ->
                    "Sonos TLS-certificaat komt niet overeen met vertrouwde device-pin (mogelijk certificaatrotatie)"
                else ->
                    "Sonos TLS-certificaat komt niet overeen met gepinde CA of vertrouwde device-pin"
            }
            throw SonosTlsPinningException(message)
        }
    }

    private fun verifyAgainstPinnedCas(
        chain: Array<out X509Certificate>,
        pinnedCaCertificates: List<X509Certificate>,
        now: Date,
    ): Boolean {
        // Alleen geldige CA-certificaten worden trust-anker.
        val trustAnchors = pinnedCaCertificates.filter { ca ->
            try {
                ca.checkValidity(now)
                // basicConstraints is -1 for a non-CA certificate, so only certificates marked as
                // CA can become anchors.
                ca.basicConstraints >= 0
            } catch (e: Exception) {
                false
            }
        }.map { TrustAnchor(it, null) }.toSet()
        // When no pinned CA is usable this returns false rather than failing, so the caller falls
        // through to the leaf pins.
        if (trustAnchors.isEmpty()) return false

        return try {
            val cf = CertificateFactory.getInstance("X.509")
            val certPath = cf.generateCertPath(chain.toList())
            val params = PKIXParameters(trustAnchors).apply {
                // Revocation is off, so validation needs no network lookups. The date is set to
                // the shared clock instant rather than the system time.
                isRevocationEnabled = false
                date = now
            }
            CertPathValidator.getInstance("PKIX").validate(certPath, params)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun verifyAgainstPinnedLeaf(
        leaf: X509Certificate,
        binding: CertDeviceBinding,
        pinnedLeafPins: List<PinnedLeafCert>,
        nowMs: Long,
    ): Boolean {
        if (pinnedLeafPins.isEmpty()) return false
        // A leaf without a SAN UDN, or with one that strips to empty, can never match a pin.
        val leafUdn = binding.sanUdn?.let(SonosTopologySnapshot::stripUuidPrefix)
            ?: return false
        if (leafUdn.isEmpty()) return false
        val leafCertHex = leaf.encoded.sha256Hex()
        val leafSpkiHex = leaf.publicKey.encoded.sha256Hex()
        // One pin must satisfy all five conditions at once, and the range is inclusive. Example:
        // with notBeforeMs 1000 and notAfterMs 2000, a nowMs of 2000 passes and 2001 fails.
        return pinnedLeafPins.any { pin ->
            // Een pin zonder geldigheidsperiode geldt altijd.
            (pin.notBeforeMs <= 0L || pin.notAfterMs <= 0L || nowMs in pin.notBeforeMs..pin.notAfterMs) &&
                pin.certSha256Hex.constantTimeHexEquals(leafCertHex) &&
                pin.spkiSha256Hex.constantTimeHexEquals(leafSpkiHex) &&
                pin.deviceId.equals(binding.subjectCn, ignoreCase = true) &&
                SonosTopologySnapshot.stripUuidPrefix(pin.udn).equals(leafUdn, ignoreCase = true)
        }
    }

    private fun extractAndVerifyDeviceBinding(leaf: X509Certificate): CertDeviceBinding {
        // X500Principal.getName() yields the RFC 2253 form, for example "CN=dev1,O=x". A missing
        // or blank CN rejects the certificate.
        val subjectCn = extractSubjectCn(leaf.subjectX500Principal.name)
            ?.takeIf { it.isNotBlank() }
            ?: throw SonosTlsPinningException("Ontbrekende CN in Sonos TLS-certificaat")

        var sanDeviceId: String? = null
        var sanUdn: String? = null
        try {
            // Each entry is a list of an Integer tag and a value. Only string values with the URI
            // tag are used, and a later matching entry overwrites an earlier one.
            leaf.subjectAlternativeNames?.forEach { entry ->
                if (entry.size < 2) return@forEach
                val type = entry[0] as? Int ?: return@forEach
                val value = entry[1] as? String ?: return@forEach
                if (type != SAN_TYPE_URI) return@forEach
                when {
                    value.startsWith(SAN_DEVICE_PREFIX, ignoreCase = true) ->
                        sanDeviceId = value.substring(SAN_DEVICE_PREFIX.length).trim()
                    value.startsWith(SAN_UDN_PREFIX, ignoreCase = true) ->
                        sanUdn = value.substring(SAN_UDN_PREFIX.length).trim()
                }
            }
        } catch (e: Exception) {
            // Parse errors from the SAN extension are rewrapped so callers see a single exception
            // type.
            throw SonosTlsPinningException("Ongeldige SAN-extensie op Sonos TLS-certificaat", e)
        }

        sanDeviceId?.let { san ->
            if (!san.equals(subjectCn, ignoreCase = true)) {
                throw SonosTlsPinningException("SAN device-ID komt niet overeen met certificaat CN")
            }
        }
        // The device ID taken from the SAN UDN must equal the CN. A UDN that yields no device ID
        // is rejected as well.
        sanUdn?.let { udn ->
            val udnDeviceId = SonosTopologySnapshot.extractDeviceIdFromRincon(udn)
            if (udnDeviceId == null || !udnDeviceId.equals(subjectCn, ignoreCase = true)) {
                throw SonosTlsPinningException("SAN UDN komt niet overeen met certificaat device-ID")
            }
        }

        return CertDeviceBinding(subjectCn = subjectCn, sanDeviceId = sanDeviceId, sanUdn = sanUdn)
    }

    // Scans key=value pairs and returns the first CN. Example: "O=a\,b,CN=x" gives key O with
    // value "a,b", then key CN with value "x".
    private fun extractSubjectCn(dn: String): String? {
        var index = 0
        while (index < dn.length) {
            // Separators and spaces left over from the previous pair are skipped before the next
            // key.
            while (index < dn.length && (dn[index] == ',' || dn[index] == ';' || dn[index] == ' ')) {
                index++
            }
            val eq = dn.indexOf('=', index)
            // No '=' remains, so the scan stops and null is returned.
            if (eq < 0) break
            val key = dn.substring(index, eq).trim()
            index = eq + 1
            val value = buildString {
                var inQuotes = false
                while (index < dn.length) {
                    val c = dn[index]
                    when {
                        // A backslash copies the next character literally; a lone trailing
                        // backslash goes to the else branch and is kept.
                        c == '\\' && index + 1 < dn.length -> {
                            append(dn[index + 1])
                            index += 2
                        }
                        // Quote marks are dropped, and while they are open, commas and semicolons
                        // stay part of the value.
                        c == '"' -> {
                            inQuotes = !inQuotes
                            index++
                        }
                        !inQuotes && (c == ',' || c == ';') -> {
                            index++
                            break
                        }
                        else -> {
                            append(c)
                            index++
                        }
                    }
                }
            }
            if (key.equals("CN", ignoreCase = true)) {
                return value.trim()
            }
        }
        return null
    }

    // KeyUsage bits 0 and 2 are digitalSignature and keyEncipherment, and either one is enough. A
    // certificate without the extension passes.
    private fun verifyKeyUsageAndEku(leaf: X509Certificate) {
        val keyUsage = leaf.keyUsage
        if (keyUsage != null && keyUsage.isNotEmpty()) {
            val digitalSignature = keyUsage.getOrElse(0) { false }
            val keyEncipherment = keyUsage.getOrElse(2) { false }
            if (!digitalSignature && !keyEncipherment) {
                throw SonosTlsPinningException("Sonos TLS-certificaat mist geldige KeyUsage")
            }
        }
        val ekuOids = try {
            leaf.extendedKeyUsage
        } catch (e: Exception) {
            throw SonosTlsPinningException("Ongeldige ExtendedKeyUsage op Sonos TLS-certificaat", e)
        }
        // Without an ExtendedKeyUsage extension no purpose restriction applies, so the leaf is
        // accepted.
        if (ekuOids.isNullOrEmpty()) return
        if (EKU_SERVER_AUTH in ekuOids || EKU_ANY in ekuOids) return
        throw SonosTlsPinningException("Sonos TLS-certificaat is niet geldig voor serverAuth")
    }

    // Produces 64 lowercase hex characters, two per digest byte.
    private fun ByteArray.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256").digest(this)
            .joinToString(separator = "") { "%02x".format(it) }

    // Compares case-insensitively, and after the length check it reads every character instead of
    // stopping at the first difference.
    private fun String.constantTimeHexEquals(other: String): Boolean {
        val a = lowercase()
        val b = other.lowercase()
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) {
            diff = diff or (a[i].code xor b[i].code)
        }
        return diff == 0
    }

    companion object {
        /**
         * GeneralName tag 6 is uniformResourceIdentifier.
         */
        private const val SAN_TYPE_URI = 6
        private const val SAN_DEVICE_PREFIX = "urn:sonos:device:"
        private const val SAN_UDN_PREFIX = "urn:sonos:udn:"
        /**
         * The serverAuth and anyExtendedKeyUsage OIDs; either one allows use as a TLS server.
         */
        private const val EKU_SERVER_AUTH = "1.3.6.1.5.5.7.3.1"
        private const val EKU_ANY = "2.5.29.37.0"

        fun emptyPinSet(): SonosPinSet = SonosPinSet()

        fun extractLeafInspectionInfo(
            leaf: X509Certificate,
            nowMs: Long = System.currentTimeMillis(),
        ): LeafInspectionInfo {
            // A throwaway instance with no pins and a fixed clock, used only to reach the private
            // leaf checks.
            val config = SonosTlsConfig(
                pinSet = emptyPinSet(),
                clockMs = { nowMs },
            )
            val now = Date(nowMs)
            // These are the same leaf checks as verifyServerChain minus identity and pin matching.
            // In addition, a SAN UDN is required here, because a pin cannot match without one.
            try {
                leaf.checkValidity(now)
            } catch (e: Exception) {
                throw SonosTlsPinningException(
                    "Sonos TLS-certificaat is verlopen of nog niet geldig",
                    e,
                )
            }
            config.verifyKeyUsageAndEku(leaf)
            val binding = config.extractAndVerifyDeviceBinding(leaf)
            val udn = binding.sanUdn?.let(SonosTopologySnapshot::stripUuidPrefix)
                ?.takeIf { it.isNotEmpty() }
                ?: throw SonosTlsPinningException("Ontbrekende SAN UDN in Sonos TLS-certificaat")
            // An issuer without a CN gives an empty string instead of failing.
            val issuerCn = config.extractSubjectCn(leaf.issuerX500Principal.name).orEmpty()
            return LeafInspectionInfo(
                subjectCn = binding.subjectCn,
                issuerCn = issuerCn,
                sanDeviceId = binding.sanDeviceId,
                sanUdn = udn,
                certSha256Hex = with(config) { leaf.encoded.sha256Hex() },
                spkiSha256Hex = with(config) { leaf.publicKey.encoded.sha256Hex() },
                notBeforeMs = leaf.notBefore.time,
                notAfterMs = leaf.notAfter.time,
            )
        }
    }

    // The hashes, the device fields and the millisecond dates correspond to the fields of
    // PinnedLeafCert that matching reads.
    data class LeafInspectionInfo(
        val subjectCn: String,
        val issuerCn: String,
        val sanDeviceId: String?,
        val sanUdn: String,
        val certSha256Hex: String,
        val spkiSha256Hex: String,
        val notBeforeMs: Long,
        val notAfterMs: Long,
    )
}
