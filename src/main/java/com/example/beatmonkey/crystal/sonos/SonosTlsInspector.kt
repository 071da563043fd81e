/*
 * Fetches the TLS certificate chain that a speaker presents on port 1443 of a numeric IPv4
 * address, and classifies its leaf against stored pins. inspect first checks the address with the
 * endpoint policy. It then runs the blocking fetch on the I/O dispatcher inside a cancellable
 * continuation, turns failures into Rejected, and passes the chain, the stored pins and the
 * injected clock's time to inspectCertificateChain. The socket fetcher hands each new socket back
 * through a callback, so cancellation can close it from another thread. inspectCertificateChain
 * opens no sockets and returns AlreadyTrusted only for an exact, in-date pin match; otherwise it
 * returns a confirmation challenge.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.util.Sanitizer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Read-only certificate intake.
 *
 * Retrieves the Sonos `:1443` TLS leaf certificate over a literal IPv4 address
 * without trusting it. Inspection runs under a capture-only [X509TrustManager]
 * that records the server-presented chain in
 * [X509TrustManager.checkServerTrusted] and then throws [CertificateException]
 * unconditionally to abort the handshake.
 *
 * Expired or not-yet-valid certificates are still retrieved and their
 * fingerprint material is handed to the user for review via
 * [SonosTlsInspectionResult.NeedsUserConfirmation].
 */
class SonosTlsInspector(
    private val trustStore: SonosTrustStore,
    private val chainFetcher: CertificateChainFetcher = SocketCertificateChainFetcher(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val logger: (tag: String, message: String) -> Unit = { _, _ -> }
) {

    /**
     * Returns the server-presented certificate chain (leaf first) without
     * establishing a trusted TLS session.
     */
    fun interface CertificateChainFetcher {
        /**
         * The single abstract method, so a lambda passed as a fetcher implements only this
         * overload.
         */
        @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
        fun fetchLeafChain(ip: String, port: Int): List<X509Certificate>

        /**
         * The default ignores the callback and never calls it, so a fetcher that does not override
         * it gives inspect no socket to close on cancellation; cancellation then only prevents the
         * result from being resumed.
         */
        @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
        fun fetchLeafChain(
            ip: String,
            port: Int,
            onSocketCreated: (AutoCloseable) -> Unit
        ): List<X509Certificate> = fetchLeafChain(ip, port)
    }

    /**
     * Socket-based read-only fetcher with a bounded connect/read timeout. A
     * capture-only [X509TrustManager] throws [CertificateException]
     * unconditionally to capture the server chain without negotiating a
     * trusted TLS connection.
     */
    class SocketCertificateChainFetcher(
        private val timeoutMs: Int = DEFAULT_HANDSHAKE_TIMEOUT_MS
    ) : CertificateChainFetcher {

        /**
         * Delegates with a no-op callback so both overloads share one socket path.
         */
        @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
        override fun fetchLeafChain(ip: String, port: Int): List<X509Certificate> =
            fetchLeafChain(ip, port) { }

        /**
         * Returns whatever chain checkServerTrusted recorded, or an empty list if the handshake
         * failed before the trust manager ran. Connect failures and timeouts propagate as
         * exceptions, because only startHandshake is wrapped.
         */
        @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
        override fun fetchLeafChain(
            ip: String,
            port: Int,
            onSocketCreated: (AutoCloseable) -> Unit
        ): List<X509Certificate> {
            // Starts empty, so a handshake that never reaches the trust manager yields an empty
            // chain, which inspectCertificateChain rejects.
            val captured = AtomicReference<List<X509Certificate>>(emptyList())
            val captureOnlyTm = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    // A client socket never asks this method; it refuses outright.
                    throw CertificateException("Client auth not supported")
                }

                @Throws(CaptureAbortCertificateException::class)
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    // Capture the chain only; no trusted TLS session is
                    // established. Throw unconditionally to end the handshake.
                    @Suppress("SENSELESS_COMPARISON")
                    val certs = chain?.filterNotNull().orEmpty()
                    // Recorded before throwing, with null entries dropped and a null chain turned
                    // into an empty list.
                    captured.set(certs)
                    // The throw fails the handshake inside startHandshake, where the catch below
                    // swallows it.
                    throw CaptureAbortCertificateException()
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            // Only the capture manager is installed; null key managers mean no client certificate
            // is offered, and null randomness selects the default source.
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf<TrustManager>(captureOnlyTm), null)
            // A malformed address throws a transport policy error, which inspect maps to Rejected
            // with the error's user message.
            val addr = parseNumericIpv4Bytes(ip)
                ?: throw SonosTransportException(
                    SonosTransportError.PolicyViolation(
                        "Ongeldig numeriek RFC1918 IPv4-adres"
                    )
                )
            // getByAddress with explicit bytes does no DNS lookup; the string serves only as the
            // host name label.
            val socketAddress = InetAddress.getByAddress(ip, addr)
            // Created unconnected so the callback can register the socket before connect, letting
            // cancellation close it even while connecting.
            val socket = context.socketFactory.createSocket() as SSLSocket
            try {
                // If the callback throws, as it does on cancellation, the finally block still
                // closes the socket.
                onSocketCreated(socket)
                // soTimeout bounds each read during the handshake, separately from the connect
                // timeout, so the whole fetch can exceed one timeout period.
                socket.soTimeout = timeoutMs
                socket.connect(InetSocketAddress(socketAddress, port), timeoutMs)
                try {
                    // Every handshake exception is swallowed, both the deliberate abort and real
                    // TLS errors, so the result depends only on what was captured.
                    socket.startHandshake()
                } catch (_: Exception) {
                    // Expected: capture-only TrustManager throws to abort
                    // before any trusted TLS session is established.
                }
            } finally {
                // Close errors are ignored so they cannot replace the captured result or an
                // exception already propagating.
                try {
                    socket.close()
                } catch (_: Exception) {
                }
            }
            return captured.get()
        }

        private fun parseNumericIpv4Bytes(ip: String): ByteArray? {
            val parts = ip.split('.')
            if (parts.size != 4) return null
            val out = ByteArray(4)
            parts.forEachIndexed { i, segment ->
                val value = segment.toIntOrNull() ?: return null
                if (value < 0 || value > 255) return null
                // Values 128..255 wrap to negative bytes (192 becomes -64); getByAddress reads the
                // raw bits.
                out[i] = value.toByte()
            }
            return out
        }
    }

    /**
     * Thrown by the capture-only [X509TrustManager] to unconditionally abort
     * the TLS handshake after capturing the server-presented chain.
     */
    private class CaptureAbortCertificateException :
        CertificateException("Read-only certificate inspection handshake abort")

    // Every failure except cancellation comes back as Rejected rather than being thrown.
    suspend fun inspect(
        rawIp: String,
        roomNameHint: String? = null
    ): SonosTlsInspectionResult {
        val ip = try {
            // The returned, policy-checked value is what is dialled and reported, not rawIp.
            SonosEndpointPolicy.requireManualLocalIpv4(rawIp)
        } catch (e: SonosEndpointPolicy.PolicyViolationException) {
            return SonosTlsInspectionResult.Rejected(
                e.message ?: "Ongeldig lokaal IPv4-adres"
            )
        }
        val chain = try {
            // Blocking TLS I/O runs on the I/O dispatcher; cancellation closes
            // the in-flight socket so it reaches the blocking call.
            withContext(ioDispatcher) {
                // Both the cancel handler and the fetch callback take the socket with
                // getAndSet(null), so at most one of them closes it.
                val holder = AtomicReference<AutoCloseable?>(null)
                // Set by the cancel handler and checked alongside cont.isActive before any resume
                // or further work.
                val cancelled = AtomicBoolean(false)
                suspendCancellableCoroutine<List<X509Certificate>> { cont ->
                    cont.invokeOnCancellation {
                        cancelled.set(true)
                        holder.getAndSet(null)?.let {
                            try {
                                it.close()
                            } catch (_: Exception) {
                            }
                        }
                    }
                    try {
                        // The fetch runs synchronously inside the block on the I/O thread, so the
                        // continuation is resumed before the block returns.
                        val fetched = chainFetcher.fetchLeafChain(ip, 1443) { socket ->
                            holder.set(socket)
                            // Re-check after registration: cancellation may race the
                            // handshake start without leaving a live socket; bail out
                            // before any further work begins.
                            if (cancelled.get() || !cont.isActive) {
                                holder.getAndSet(null)?.let {
                                    try {
                                        it.close()
                                    } catch (_: Exception) {
                                    }
                                }
                                // Thrown out of the callback, through the fetcher's finally, into
                                // the catch below, which does not resume because cancelled is set.
                                throw CancellationException("TLS-inspectie geannuleerd")
                            }
                        }
                        // Cleared so that a late cancellation finds nothing left to close.
                        holder.set(null)
                        // If cancellation already completed the continuation, the fetched chain is
                        // discarded.
                        if (cont.isActive && !cancelled.get()) {
                            cont.resume(fetched)
                        }
                    } catch (t: Throwable) {
                        holder.set(null)
                        if (cont.isActive && !cancelled.get()) {
                            cont.resumeWithException(t)
                        }
                        // If cancelled, the continuation is already finished and
                        // is not resumed again.
                    }
                }
            }
        } catch (ce: CancellationException) {
            // Rethrown so cancellation propagates; it must precede the generic Exception catch,
            // which would otherwise turn it into Rejected.
            throw ce
        } catch (e: SonosTransportException) {
            return SonosTlsInspectionResult.Rejected(e.error.userMessage)
        } catch (e: Exception) {
            // Only the sanitized exception is logged; the user message omits any detail.
            logger(
                "SonosTlsInspector",
                "Certificaat-inspectie mislukt: ${
                    Sanitizer.sanitizeException(e)
                }"
            )
            return SonosTlsInspectionResult.Rejected(
                "Kon TLS-certificaat van Sonos speaker ($ip:1443) niet uitlezen"
            )
        }
        /**
         * Pins and the clock are read after the fetch returns, so the inspection time reflects
         * when the chain arrived.
         */
        return inspectCertificateChain(ip, chain, trustStore.getTrustedDevices(), clockMs(), roomNameHint)
    }

    companion object {
        /**
         * Applied to the connect and to each read.
         */
        const val DEFAULT_HANDSHAKE_TIMEOUT_MS = 3000

        /** Pure extraction and classification of a fetched chain (no sockets). */
        fun inspectCertificateChain(
            validIp: String,
            chain: List<X509Certificate>,
            existingPins: List<SonosTlsConfig.PinnedLeafCert>,
            nowMs: Long,
            roomNameHint: String? = null
        ): SonosTlsInspectionResult {
            // Only the first certificate is examined; an empty chain is rejected.
            val leaf = chain.firstOrNull()
                ?: return SonosTlsInspectionResult.Rejected(
                    "Geen TLS-certificaat ontvangen van Sonos speaker ($validIp:1443)"
                )
            // Extraction errors become Rejected with the exception's message.
            val leafInfo = try {
                SonosTlsConfig.extractLeafInspectionInfo(leaf, nowMs)
            } catch (e: SonosTlsConfig.SonosTlsPinningException) {
                return SonosTlsInspectionResult.Rejected(
                    e.message ?: "Ongeldig Sonos TLS-certificaat"
                )
            }
            // Normalized by stripping the prefix and uppercasing in Locale.US, so the challenge
            // stores one canonical form.
            val expectedUdn = SonosTopologySnapshot.stripUuidPrefix(leafInfo.sanUdn).uppercase(Locale.US)
            val expectedDeviceId = leafInfo.subjectCn.trim().uppercase(Locale.US)
            // A pin counts as existing when either the UDN or the device id matches, so a known
            // device with a new certificate yields isRotationMismatch = true.
            val existing = existingPins.firstOrNull { pin ->
                SonosTopologySnapshot.stripUuidPrefix(pin.udn).equals(expectedUdn, ignoreCase = true) ||
                    pin.deviceId.trim().equals(expectedDeviceId, ignoreCase = true)
            }
            // AlreadyTrusted needs all four values to match, not just the identity that found the
            // pin.
            if (existing != null &&
                SonosTopologySnapshot.stripUuidPrefix(existing.udn).equals(expectedUdn, ignoreCase = true) &&
                existing.deviceId.trim().equals(expectedDeviceId, ignoreCase = true) &&
                existing.certSha256Hex.equals(leafInfo.certSha256Hex, ignoreCase = true) &&
                existing.spkiSha256Hex.equals(leafInfo.spkiSha256Hex, ignoreCase = true)
            ) {
                // Expiry is judged only when both bounds are positive; otherwise the pin counts as
                // in date. For example, notBefore 1000, notAfter 5000 and now 6000 make it
                // expired, so a challenge follows.
                val pinExpired = existing.notBeforeMs > 0L && existing.notAfterMs > 0L &&
                    (nowMs > existing.notAfterMs || existing.notBeforeMs > nowMs)
                if (!pinExpired) {
                    return SonosTlsInspectionResult.AlreadyTrusted(existing)
                }
            }
            val challenge = SonosPendingTrustChallenge(
                hostIp = validIp,
                port = 1443,
                udn = expectedUdn,
                deviceId = expectedDeviceId,
                subjectCn = leafInfo.subjectCn,
                issuerCn = leafInfo.issuerCn,
                certSha256Hex = leafInfo.certSha256Hex,
                spkiSha256Hex = leafInfo.spkiSha256Hex,
                certFingerprintFormatted = formatSha256Fingerprint(leafInfo.certSha256Hex),
                notBeforeMs = leafInfo.notBeforeMs,
                notAfterMs = leafInfo.notAfterMs,
                notBeforeUtc = formatUtcIso(leafInfo.notBeforeMs),
                notAfterUtc = formatUtcIso(leafInfo.notAfterMs),
                capturedAtMs = nowMs,
                capturedAtUtc = formatUtcIso(nowMs),
                isRotationMismatch = existing != null,
                previousCertSha256Hex = existing?.certSha256Hex,
                roomNameHint = roomNameHint
            )
            return SonosTlsInspectionResult.NeedsUserConfirmation(challenge)
        }

        /**
         * "ab12cd" becomes "AB:12:CD"; an odd-length input leaves a single final character after
         * the last colon.
         */
        fun formatSha256Fingerprint(hex: String): String {
            val upper = hex.uppercase(Locale.US)
            return upper.chunked(2).joinToString(":")
        }

        /**
         * A new formatter is made on each call because SimpleDateFormat is not thread-safe; UTC
         * makes the literal Z correct. For example, 0 gives "1970-01-01T00:00:00Z".
         */
        private fun formatUtcIso(epochMs: Long): String {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return fmt.format(Date(epochMs))
        }
    }
}
