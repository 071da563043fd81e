/*
 * Builds two self-signed EC certificates with the JDK's keytool. They share a device id and udn
 * but have different keys. They are then checked against SonosTlsConfig and SonosTlsInspector.
 * pinFor turns a certificate's inspection info into a pin through a SonosPendingTrustChallenge,
 * and config wraps any number of pins. The tests expect only a pinned leaf to pass, an expected
 * udn to match the certificate, and inspection to ask for confirmation when a certificate is
 * unknown or has changed.
 */
package com.example.beatmonkey.crystal.sonos

import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** A speaker certificate is trusted only through its pin, and only for the expected device. */
class SonosTlsConfigTest {

    companion object {
        private const val DEVICE_ID = "000E58ABCDEF"
        /**
         * The udn embeds DEVICE_ID, so both certificates carry the same identity.
         */
        private const val UDN = "RINCON_${DEVICE_ID}01400"
        private lateinit var speakerCert: X509Certificate
        private lateinit var otherCert: X509Certificate

        // Self-signed leaf like a speaker's: CN = device id, SAN URI = udn, EKU serverAuth.
        private fun generate(dir: File, alias: String, cn: String, udn: String): X509Certificate {
            val store = File(dir, "$alias.p12")
            // Runs keytool from the running JDK's java.home, writing a PKCS12 store with a 30-day
            // validity.
            val process = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", alias,
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=$cn", "-validity", "30",
                "-ext", "san=uri:urn:sonos:udn:$udn", "-ext", "eku=serverAuth",
                "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "changeit",
            ).redirectErrorStream(true).start()
            // On failure, keytool's combined output becomes the error message.
            check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
            // Reloads the store keytool just wrote and returns the certificate under the alias.
            val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
            return keyStore.getCertificate(alias) as X509Certificate
        }

        @BeforeClass @JvmStatic
        fun certificates() {
            // Both stores share one temporary directory, and the aliases keep their file names
            // apart.
            val dir = kotlin.io.path.createTempDirectory("sonos-tls").toFile()
            speakerCert = generate(dir, "speaker", DEVICE_ID, UDN)
            // Same CN and udn as speakerCert but a newly generated key pair, so only the hashes
            // differ.
            otherCert = generate(dir, "other", DEVICE_ID, UDN)
        }
    }

    /**
     * The pin takes the udn, names, hashes and validity bounds from the certificate; the display
     * and capture fields are given empty or zero values.
     */
    private fun pinFor(cert: X509Certificate): SonosTlsConfig.PinnedLeafCert {
        val info = SonosTlsConfig.extractLeafInspectionInfo(cert)
        return SonosPendingTrustChallenge(
            hostIp = "192.168.1.20", udn = info.sanUdn, deviceId = info.subjectCn, subjectCn = info.subjectCn,
            issuerCn = info.issuerCn, certSha256Hex = info.certSha256Hex, spkiSha256Hex = info.spkiSha256Hex,
            certFingerprintFormatted = "", notBeforeMs = info.notBeforeMs, notAfterMs = info.notAfterMs,
            notBeforeUtc = "", notAfterUtc = "", capturedAtMs = 0L, capturedAtUtc = "", isRotationMismatch = false,
        ).toPinnedLeafCert()
    }

    private fun config(vararg pins: SonosTlsConfig.PinnedLeafCert) =
        SonosTlsConfig(SonosTlsConfig.SonosPinSet(pinnedLeafPins = pins.toList()))

    @Test
    fun pinnedLeafIsTrustedAndAnyOtherChainIsRefused() {
        // Passes without an exception because the chain's only certificate is the pinned leaf.
        config(pinFor(speakerCert)).trustManager.checkServerTrusted(arrayOf(speakerCert), "ECDHE_ECDSA")
        val unpinned = assertThrows(SonosTlsConfig.SonosTlsPinningException::class.java) {
            config().trustManager.checkServerTrusted(arrayOf(speakerCert), "ECDHE_ECDSA")
        }
        // With no pins at all, the refusal message must contain the checked text.
        assertTrue(unpinned.message!!.contains("nog niet vertrouwd"))
        // Same device id and udn, other key: a replaced certificate needs a new confirmation.
        assertThrows(SonosTlsConfig.SonosTlsPinningException::class.java) {
            config(pinFor(otherCert)).trustManager.checkServerTrusted(arrayOf(speakerCert), "ECDHE_ECDSA")
        }
    }

    @Test
    fun expectedIdentityOfTheAddressMustMatchTheCertificate() {
        val config = config(pinFor(speakerCert))
        // The udn with a uuid: prefix matches the certificate's udn; a different RINCON id is
        // refused.
        config.verifyServerChain(arrayOf(speakerCert), SonosTlsConfig.ExpectedSpeakerIdentity(udn = "uuid:$UDN"))
        assertThrows(SonosTlsConfig.SonosTlsPinningException::class.java) {
            config.verifyServerChain(arrayOf(speakerCert), SonosTlsConfig.ExpectedSpeakerIdentity(udn = "RINCON_11111111111101400"))
        }
    }

    @Test
    fun inspectionOffersAChallengeOnlyForAnUnknownOrChangedCertificate() {
        // With no pins, the chain needs user confirmation.
        val fresh = SonosTlsInspector.inspectCertificateChain("192.168.1.20", listOf(speakerCert), emptyList(), System.currentTimeMillis())
        assertTrue(fresh is SonosTlsInspectionResult.NeedsUserConfirmation)
        val known = SonosTlsInspector.inspectCertificateChain("192.168.1.20", listOf(speakerCert), listOf(pinFor(speakerCert)), System.currentTimeMillis())
        assertTrue(known is SonosTlsInspectionResult.AlreadyTrusted)
        // A pin exists for this address but for speakerCert's key, so otherCert yields a challenge
        // flagged as a rotation mismatch.
        val rotated = SonosTlsInspector.inspectCertificateChain("192.168.1.20", listOf(otherCert), listOf(pinFor(speakerCert)), System.currentTimeMillis())
        assertTrue((rotated as SonosTlsInspectionResult.NeedsUserConfirmation).challenge.isRotationMismatch)
    }
}
