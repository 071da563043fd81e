/*
 * Stand-in for a Sonos speaker (a device that can't be had here), started by stubs/netns.sh inside a
 * network namespace at a private address (the app refuses loopback speakers). It answers SSDP
 * M-SEARCH for ZonePlayers on 239.255.255.250:1900 and serves the device description and the UPnP
 * SOAP 1.1 control endpoints over HTTPS on port 1443 (state and actions: SpeakerState.kt). Its
 * self-signed certificate, made by keytool on first start, carries what the app's trust onboarding
 * checks: CN = the 12-hex device id, SAN URI urn:sonos:udn:RINCON_<id>01400, EKU serverAuth.
 * usage: SonosSpeakerStubKt IP STATE_DIR [DEVICE_ID]
 */
package com.example.beatmonkey.crystal.stubs.sonos

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

private const val SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/"
private const val ZONE_PLAYER = "urn:schemas-upnp-org:device:ZonePlayer:1"

/**
 * DeviceProperties, GroupManagement, ConnectionManager and Queue are routed, but every action on
 * them ends in the 401 Invalid Action fault, as does any ZoneGroupTopology action but
 * GetZoneGroupState.
 */
private val CONTROL_PATHS = mapOf(
    "/ZoneGroupTopology/Control" to "ZoneGroupTopology",
    "/MediaRenderer/AVTransport/Control" to "AVTransport",
    "/MediaRenderer/RenderingControl/Control" to "RenderingControl",
    "/MediaRenderer/GroupRenderingControl/Control" to "GroupRenderingControl",
    "/MediaRenderer/ConnectionManager/Control" to "ConnectionManager",
    "/MediaRenderer/Queue/Control" to "Queue",
    "/DeviceProperties/Control" to "DeviceProperties",
    "/GroupManagement/Control" to "GroupManagement",
)

fun main(args: Array<String>) {
    val ip = args.getOrElse(0) { "10.77.0.2" }
    val dir = File(args.getOrElse(1) { "target/sonos-speaker" }).apply { mkdirs() }
    val speaker = SpeakerState(ip, args.getOrElse(2) { "000E5877A002" })
    // A real speaker also serves its description over plain HTTP on port 1400; this stub listens
    // only with TLS on 1443.
    val server = HttpsServer.create(InetSocketAddress(ip, 1443), 32)
    server.httpsConfigurator = HttpsConfigurator(tlsContext(File(dir, "speaker-${speaker.deviceId}.p12"), speaker))
    server.createContext("/") { exchange -> exchange.use { answer(it, speaker) } }
    server.executor = Executors.newCachedThreadPool()
    server.start()
    println("Sonos speaker stand-in ${speaker.udn} listening on https://$ip:1443")
    answerSsdp(speaker)
}

private fun answer(exchange: HttpExchange, speaker: SpeakerState) {
    val path = exchange.requestURI.path
    val service = CONTROL_PATHS[path]
    // The SCPD files and event subscription URLs named in the device description get 404 here,
    // while a real speaker serves them and accepts SUBSCRIBE.
    when {
        path == "/xml/device_description.xml" && exchange.requestMethod == "GET" ->
            reply(exchange, 200, speaker.deviceDescription())
        service != null && exchange.requestMethod == "POST" -> try {
            reply(exchange, 200, soap(service, exchange, speaker))
        } catch (e: UpnpError) {
            reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>" +
                "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>${e.code}</errorCode>" +
                "<errorDescription>${e.message}</errorDescription></UPnPError></detail></s:Fault>"))
        }
        else -> exchange.sendResponseHeaders(404, -1)
    }
}

/** Reads the action from the SOAP body (and SOAPACTION header, when sent), runs it and builds the response. */
private fun soap(service: String, exchange: HttpExchange, speaker: SpeakerState): String {
    val serviceType = "urn:schemas-upnp-org:service:$service:1"
    val body = runCatching {
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(exchange.requestBody).getElementsByTagNameNS(SOAP_NS, "Body").item(0) as Element
    }.getOrNull() ?: throw UpnpError(401, "Invalid Action")
    val action = elements(body).firstOrNull()?.takeIf { it.namespaceURI == serviceType }
        ?: throw UpnpError(401, "Invalid Action")
    val header = exchange.requestHeaders.getFirst("SOAPACTION")?.trim('"', ' ')
    if (header != null && header != "$serviceType#${action.localName}") throw UpnpError(401, "Invalid Action")
    val result = speaker.invoke(service, action.localName, elements(action).associate { it.localName to it.textContent })
    return envelope("<u:${action.localName}Response xmlns:u=\"$serviceType\">" +
        result.joinToString("") { (name, value) -> "<$name>${escape(value)}</$name>" } +
        "</u:${action.localName}Response>")
}

private fun elements(parent: Element): List<Element> =
    (0 until parent.childNodes.length).mapNotNull { parent.childNodes.item(it) as? Element }

private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"$SOAP_NS\" " +
    "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

private fun escape(text: String) =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun reply(exchange: HttpExchange, status: Int, xml: String) {
    val bytes = xml.toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}

private fun tlsContext(store: File, speaker: SpeakerState): SSLContext {
    if (!store.exists()) {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12",
            "-storepass", "speaker", "-alias", "speaker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=${speaker.deviceId}",
            "-ext", "san=uri:urn:sonos:udn:${speaker.udn},uri:urn:sonos:device:${speaker.deviceId}",
            "-ext", "eku=serverAuth", "-ext", "ku=digitalSignature,keyEncipherment").inheritIO().start().waitFor()
        check(made == 0) { "keytool failed ($made)" }
    }
    val password = "speaker".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
}

/** Answers M-SEARCH for ZonePlayers (or ssdp:all) with the LOCATION of its device description. */
private fun answerSsdp(speaker: SpeakerState) {
    MulticastSocket(1900).use { socket ->
        val own = InetAddress.getByName(speaker.ip)
        socket.joinGroup(InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0), NetworkInterface.getByInetAddress(own))
        val buffer = ByteArray(4096)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            val lines = String(packet.data, 0, packet.length, Charsets.UTF_8).split("\r\n")
            val st = lines.firstOrNull { it.startsWith("ST:", ignoreCase = true) }?.substringAfter(':')?.trim()
            // Only the ZonePlayer type and ssdp:all are answered; UPnP devices also answer
            // upnp:rootdevice and their own uuid, which this stub passes over.
            if (!lines[0].startsWith("M-SEARCH", ignoreCase = true) || (st != ZONE_PLAYER && st != "ssdp:all")) continue
            val answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age = 1800\r\nEXT:\r\n" +
                "LOCATION: https://${speaker.ip}:1443/xml/device_description.xml\r\n" +
                "SERVER: Linux UPnP/1.0 Sonos/${SpeakerState.SOFTWARE_VERSION} (ZPS18)\r\nST: $ZONE_PLAYER\r\n" +
                "USN: uuid:${speaker.udn}::$ZONE_PLAYER\r\nX-RINCON-HOUSEHOLD: Sonos_StandIn\r\n\r\n").toByteArray()
            socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
        }
    }
}
