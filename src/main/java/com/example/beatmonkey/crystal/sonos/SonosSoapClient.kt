/*
 * The SonosTransport that talks UPnP SOAP to a speaker over HTTPS :1443. Every URL goes through
 * SonosEndpointPolicy, the TLS handshake through SonosTlsConfig (pinned CAs or leaf pins from
 * trustStoreProvider, plus the identity registered for the IP), and every body through the
 * hardened SonosXmlCodec. Failures surface as SonosTransportException with a typed error.
 */
package com.example.beatmonkey.crystal.sonos

import java.io.IOException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Every public call first validates its URL through policy, builds one SOAP envelope and runs it
 * through execute on ioDispatcher. It then checks or decodes the reply through decode. Each
 * failure kind is translated into a SonosTransportException along that path, so callers catch one
 * exception type.
 */
class SonosSoapClient(
    trustStoreProvider: () -> SonosTlsConfig.SonosPinSet,
    private val logger: (String, String) -> Unit = { _, _ -> },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) : SonosTransport {

    companion object {
        /**
         * Connect and read each get timeoutMs, and the whole call gets twice that. With the
         * default this is 6 s to connect, 6 s per read and 12 s for the full call.
         */
        const val DEFAULT_TIMEOUT_MS = 6_000L
        private const val TAG = "SonosSoap"
        /**
         * The content type for every SOAP body sent by soap, with the charset value quoted.
         */
        private val XML_MEDIA_TYPE = "text/xml; charset=\"utf-8\"".toMediaType()
    }

    // Identity each coordinator IP must present, registered once its pin is trusted.
    private val expectedByIp = ConcurrentHashMap<String, SonosTlsConfig.ExpectedSpeakerIdentity>()

    // The identity lookup reads expectedByIp on every handshake. A speaker registered after
    // construction therefore takes effect on later connections without rebuilding httpClient.
    internal val tlsConfig = SonosTlsConfig(
        pinSetProvider = trustStoreProvider,
        expectedIdentityForIp = { ip -> expectedByIp[ip] },
    )

    // No redirects and no silent retries: a control write must reach the speaker at most once.
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .sslSocketFactory(tlsConfig.sslSocketFactory, tlsConfig.trustManager)
        .hostnameVerifier(tlsConfig.hostnameVerifier)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .callTimeout(timeoutMs * 2, TimeUnit.MILLISECONDS)
        .build()

    // An IP that fails local IPv4 validation is ignored silently and nothing is stored. A later
    // call for the same IP replaces the earlier identity, and either field may be null.
    fun registerExpectedSpeaker(ip: String, udn: String?, deviceId: String?) {
        val validIp = SonosEndpointPolicy.validateLocalIpv4(ip) ?: return
        expectedByIp[validIp] = SonosTlsConfig.ExpectedSpeakerIdentity(udn = udn, deviceId = deviceId)
    }

    override suspend fun fetchDeviceDescription(
        ip: String,
        expectedUdn: String?,
        allowHttpDiscoveryFallback: Boolean,
    ): SonosDeviceDescription {
        // The check runs before any URL is built or request sent, so a true flag fails even when
        // HTTPS would have worked.
        rejectCleartextFallback(allowHttpDiscoveryFallback)
        // A rejected address becomes a PolicyViolation transport error before any network access.
        val endpoint = policy { SonosEndpointPolicy.buildDiscoveryUrl(ip, true, SonosEndpointPolicy.PATH_DEVICE_DESCRIPTION) }
        // The description is fetched with a plain GET, unlike every other call here, which is a
        // SOAP POST.
        val xml = execute(Request.Builder().url(endpoint.toUrlString()).get().build())
        val description = decode { SonosXmlCodec.parseDeviceDescription(xml) }
        // Both UDNs go through normalizeUdn before comparing, so only a difference that survives
        // normalization is a mismatch. A null expectedUdn skips the check and returns whatever
        // speaker answered.
        if (expectedUdn != null &&
            SonosTrustStore.normalizeUdn(expectedUdn) != SonosTrustStore.normalizeUdn(description.udn)
        ) {
            throw SonosTransportException(
                SonosTransportError.PolicyViolation("Sonos speaker op $ip is niet de verwachte speaker"),
            )
        }
        return description
    }

    override suspend fun getZoneGroupState(
        ip: String,
        expectedUdn: String?,
        allowHttpDiscoveryFallback: Boolean,
    ): SonosTopologySnapshot {
        rejectCleartextFallback(allowHttpDiscoveryFallback)
        // GetZoneGroupState is sent with no arguments, so its envelope has no InstanceID.
        val xml = soap(ip, SonosEndpointPolicy.PATH_ZONE_GROUP_TOPOLOGY_CONTROL, SonosXmlCodec.SERVICE_ZONE_GROUP_TOPOLOGY, "GetZoneGroupState")
        return decode { SonosXmlCodec.parseZoneGroupStateSoap(xml) }
    }

    // All three AVTransport getters go through avTransport, which always sends InstanceID 0.
    // Malformed or unsafe replies become typed errors in decode.
    override suspend fun getTransportInfo(ip: String): SonosTransportInfo =
        avTransport(ip, "GetTransportInfo").let { decode { SonosXmlCodec.parseTransportInfoSoap(it) } }

    override suspend fun getMediaInfo(ip: String): SonosMediaInfo =
        avTransport(ip, "GetMediaInfo").let { decode { SonosXmlCodec.parseMediaInfoSoap(it) } }

    override suspend fun getPositionInfo(ip: String): SonosPositionInfo =
        avTransport(ip, "GetPositionInfo").let { decode { SonosXmlCodec.parsePositionInfoSoap(it) } }

    override suspend fun setAvTransportUri(ip: String, streamUrl: String, metadataXml: String) {
        // The stream URL is checked before any SOAP traffic, and the value returned by the policy
        // is what the speaker receives, not the raw input.
        val url = policy { SonosEndpointPolicy.validatePublicStreamUrl(streamUrl) }
        avTransportVoid(ip, "SetAVTransportURI", "CurrentURI" to url, "CurrentURIMetaData" to metadataXml)
    }

    override suspend fun setNextAvTransportUri(ip: String, streamUrl: String, metadataXml: String) {
        val url = policy { SonosEndpointPolicy.validatePublicStreamUrl(streamUrl) }
        avTransportVoid(ip, "SetNextAVTransportURI", "NextURI" to url, "NextURIMetaData" to metadataXml)
    }

    // Play is always sent with Speed 1.
    override suspend fun play(ip: String) = avTransportVoid(ip, "Play", "Speed" to "1")

    override suspend fun pause(ip: String) = avTransportVoid(ip, "Pause")

    override suspend fun stop(ip: String) = avTransportVoid(ip, "Stop")

    // positionMs is turned into the REL_TIME target text by formatTimeRelTime before the Seek is
    // sent.
    override suspend fun seekRelTime(ip: String, positionMs: Long) =
        avTransportVoid(ip, "Seek", "Unit" to "REL_TIME", "Target" to SonosXmlCodec.formatTimeRelTime(positionMs))

    override suspend fun getVolume(ip: String, isGroup: Boolean): Int {
        val xml = if (isGroup) {
            soap(ip, SonosEndpointPolicy.PATH_GROUP_RENDERING_CONTROL, SonosXmlCodec.SERVICE_GROUP_RENDERING_CONTROL, "GetGroupVolume", "InstanceID" to "0")
        } else {
            soap(ip, SonosEndpointPolicy.PATH_RENDERING_CONTROL, SonosXmlCodec.SERVICE_RENDERING_CONTROL, "GetVolume", "InstanceID" to "0", "Channel" to "Master")
        }
        return decode { SonosXmlCodec.parseVolumeSoap(xml) }
    }

    override suspend fun setVolume(ip: String, volume0To100: Int, isGroup: Boolean) {
        // Out-of-range input is clamped rather than rejected. For example, 150 is sent as "100"
        // and -5 as "0".
        val volume = volume0To100.coerceIn(0, 100).toString()
        if (isGroup) {
            renderingVoid(ip, true, "SetGroupVolume", "InstanceID" to "0", "DesiredVolume" to volume)
        } else {
            renderingVoid(ip, false, "SetVolume", "InstanceID" to "0", "Channel" to "Master", "DesiredVolume" to volume)
        }
    }

    override suspend fun getMute(ip: String, isGroup: Boolean): Boolean {
        val xml = if (isGroup) {
            soap(ip, SonosEndpointPolicy.PATH_GROUP_RENDERING_CONTROL, SonosXmlCodec.SERVICE_GROUP_RENDERING_CONTROL, "GetGroupMute", "InstanceID" to "0")
        } else {
            soap(ip, SonosEndpointPolicy.PATH_RENDERING_CONTROL, SonosXmlCodec.SERVICE_RENDERING_CONTROL, "GetMute", "InstanceID" to "0", "Channel" to "Master")
        }
        return decode { SonosXmlCodec.parseMuteSoap(xml) }
    }

    override suspend fun setMute(ip: String, muted: Boolean, isGroup: Boolean) {
        // UPnP booleans travel as "1" or "0" in the DesiredMute argument.
        val value = if (muted) "1" else "0"
        if (isGroup) {
            renderingVoid(ip, true, "SetGroupMute", "InstanceID" to "0", "DesiredMute" to value)
        } else {
            renderingVoid(ip, false, "SetMute", "InstanceID" to "0", "Channel" to "Master", "DesiredMute" to value)
        }
    }

    private suspend fun avTransport(ip: String, action: String): String =
        soap(ip, SonosEndpointPolicy.PATH_AV_TRANSPORT_CONTROL, SonosXmlCodec.SERVICE_AV_TRANSPORT, action, "InstanceID" to "0")

    // Arguments reach the envelope in the order given, with InstanceID 0 first. The reply is still
    // validated even though nothing is returned, so an unexpected or unsafe body fails the write.
    private suspend fun avTransportVoid(ip: String, action: String, vararg args: Pair<String, String>) {
        val xml = soap(ip, SonosEndpointPolicy.PATH_AV_TRANSPORT_CONTROL, SonosXmlCodec.SERVICE_AV_TRANSPORT, action, "InstanceID" to "0", *args)
        decode { SonosXmlCodec.validateVoidSoapResponse(xml, SonosXmlCodec.SERVICE_AV_TRANSPORT, action) }
    }

    // Unlike avTransportVoid, this adds no InstanceID, so each caller passes it explicitly along
    // with its other arguments.
    private suspend fun renderingVoid(ip: String, group: Boolean, action: String, vararg args: Pair<String, String>) {
        val (path, service) = if (group) {
            SonosEndpointPolicy.PATH_GROUP_RENDERING_CONTROL to SonosXmlCodec.SERVICE_GROUP_RENDERING_CONTROL
        } else {
            SonosEndpointPolicy.PATH_RENDERING_CONTROL to SonosXmlCodec.SERVICE_RENDERING_CONTROL
        }
        val xml = soap(ip, path, service, action, *args)
        decode { SonosXmlCodec.validateVoidSoapResponse(xml, service, action) }
    }

    // SOAP 1.1 POST with the standard SOAPACTION header "service#Action".
    private suspend fun soap(
        ip: String,
        path: String,
        serviceType: String,
        action: String,
        vararg args: Pair<String, String>,
    ): String {
        // The control URL is validated first, so a refused address never leads to an envelope
        // being built.
        val endpoint = policy { SonosEndpointPolicy.buildControlUrl(ip, path) }
        val body = SonosXmlCodec.buildSoapEnvelope(serviceType, action, args.toList())
        val request = Request.Builder()
            .url(endpoint.toUrlString())
            .header("SOAPACTION", "\"$serviceType#$action\"")
            .post(body.toRequestBody(XML_MEDIA_TYPE))
            .build()
        return execute(request)
    }

    // The blocking OkHttp call runs on ioDispatcher, and use closes the response after readBody. A
    // SonosTransportException thrown by readBody is caught first and rethrown as is, so that,
    // whatever its supertype, it is not reclassified by the IOException branch.
    private suspend fun execute(request: Request): String = withContext(ioDispatcher) {
        try {
            httpClient.newCall(request).execute().use { response -> readBody(response) }
        } catch (e: SonosTransportException) {
            throw e
        } catch (e: IOException) {
            // Only the exception class name is logged, not its message or the request URL.
            logger(TAG, "Sonos request mislukt: ${e.javaClass.simpleName}")
            throw SonosTransportException(classify(e), e)
        }
    }

    private fun readBody(response: Response): String {
        // A response without a body counts as a network error.
        val source = response.body?.source()
            ?: throw SonosTransportException(SonosTransportError.NetworkError("Leeg antwoord van Sonos speaker"))
        // One byte past the cap tells an oversized reply apart from one that is exactly at it.
        if (source.request(SonosXmlCodec.MAX_XML_BYTES + 1L)) {
            throw SonosTransportException(SonosTransportError.ResponseTooLargeError("Antwoord van Sonos speaker is te groot"))
        }
        // Because request returned false, the source is exhausted, so the buffer now holds the
        // whole body.
        val text = source.buffer.readUtf8()
        // A 2xx reply is returned unparsed; its XML is checked later by the caller's decode.
        if (response.isSuccessful) return text
        // A UPnP error comes back as HTTP 500 with a SOAP Fault body.
        val fault = runCatching { SonosXmlCodec.parseSoapFault(text) }.getOrNull()
        if (fault != null) {
            // A non-blank UPnP description is preferred over faultString, and the UPnP code over
            // the SOAP fault code.
            val detail = fault.upnpErrorDescription?.takeIf { it.isNotBlank() } ?: fault.faultString
            throw SonosTransportException(
                SonosTransportError.SoapFaultError(fault, "Sonos fout (${fault.upnpErrorCode ?: fault.faultCode}): $detail"),
            )
        }
        val status = response.code
        // Only 401 and 403 map to ConnectionSecurityBlocked. Any other status, such as a 500
        // without a readable fault, maps to HttpStatusError.
        throw SonosTransportException(
            if (status == 401 || status == 403) {
                SonosTransportError.ConnectionSecurityBlocked(status, "Sonos speaker weigerde de verbinding (HTTP $status)")
            } else {
                SonosTransportError.HttpStatusError(status, "Sonos speaker antwoordde met HTTP $status")
            },
        )
    }

    // The whole cause chain is searched first, so a certificate or peer-verification failure
    // wrapped anywhere inside wins over a timeout. Only the pinning exception's own message is
    // passed on; any other match gets the generic text. The fallback checks below look only at e
    // itself, not its causes.
    private fun classify(e: IOException): SonosTransportError {
        var cause: Throwable? = e
        while (cause != null) {
            if (cause is CertificateException || cause is javax.net.ssl.SSLPeerUnverifiedException) {
                return SonosTransportError.TlsPinningError(
                    (cause as? SonosTlsConfig.SonosTlsPinningException)?.message
                        ?: "Sonos TLS-certificaat niet vertrouwd",
                )
            }
            cause = cause.cause
        }
        return when (e) {
            is SocketTimeoutException -> SonosTransportError.TimeoutError("Sonos speaker reageert niet (timeout)")
            is SSLException -> SonosTransportError.TlsPinningError("Beveiligde verbinding met Sonos speaker mislukt")
            else -> SonosTransportError.NetworkError("Sonos speaker onbereikbaar")
        }
    }

    private fun rejectCleartextFallback(allowHttpDiscoveryFallback: Boolean) {
        if (allowHttpDiscoveryFallback) {
            throw SonosTransportException(
                SonosTransportError.PolicyViolation("Cleartext HTTP :1400 wordt niet ondersteund; Sonos vereist HTTPS :1443"),
            )
        }
    }

    // Turns an endpoint policy refusal into a PolicyViolation transport error and keeps the
    // original as cause. Any other exception passes through untouched.
    private inline fun <T> policy(block: () -> T): T = try {
        block()
    } catch (e: SonosEndpointPolicy.PolicyViolationException) {
        throw SonosTransportException(SonosTransportError.PolicyViolation(e.message ?: "Sonos endpoint geweigerd"), e)
    }

    // Transport exceptions raised inside the block pass through unchanged. Unsafe XML maps to
    // XmlSecurityError, while malformed XML is reported as a NetworkError. Any other exception
    // type propagates unchanged.
    private inline fun <T> decode(block: () -> T): T = try {
        block()
    } catch (e: SonosTransportException) {
        throw e
    } catch (e: SonosXmlCodec.XmlSecurityException) {
        throw SonosTransportException(SonosTransportError.XmlSecurityError("Onveilige XML van Sonos speaker geweigerd"), e)
    } catch (e: SonosXmlCodec.XmlFormatException) {
        throw SonosTransportException(SonosTransportError.NetworkError("Ongeldig antwoord van Sonos speaker"), e)
    }
}
