/*
 * Stand-in for every server the app talks to (its Subsonic music server, its backend, auth-server, share links,
 * OTA updates, download jobs): one HTTPS server on 127.0.0.1 (JDK HttpsServer, certificate stubs/data/stubs-tls.p12
 * covering all the app's host names), answering from its own state (LibraryState, loaded from stubs/data/library.json).
 * Tests: StubServer.start() / stop() in the test JVM; the start: main(). The JVM reaches it through the surefire
 * settings in pom.xml (jdk.net.hosts.file = stubs/data/hosts, javax.net.ssl.trustStore = stubs/data/stubs-trust.p12).
 */
package com.example.beatmonkey.crystal.stubs.server

import com.example.beatmonkey.crystal.stubs.StubPorts
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.management.ObjectName
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    private val servers = mutableMapOf<Int, HttpsServer>()

    /** Folder of library.json and the TLS files; -Dstubs.data overrides. */
    val dataDir: File get() = File(System.getProperty("stubs.data") ?: "stubs/data")

    @Volatile
    var state: LibraryState = LibraryState.load(File(dataDir, "library.json"))
        private set

    /**
     * Starts listening on 127.0.0.1:[port] (443 by default: the app's fixed hosts carry no port). Robolectric loads
     * this object once per sandbox, so the listening server is kept JVM-wide (an MBean holds it) and a start from
     * another sandbox hands it this object's handler and state instead of binding the port again.
     */
    fun start(port: Int = StubPorts.server) {
        val mbs = ManagementFactory.getPlatformMBeanServer()
        val name = ObjectName("com.example.beatmonkey.stubs:type=Server,port=$port")
        synchronized(mbs) {
            val running = if (mbs.isRegistered(name)) mbs.getAttribute(name, "Server") as HttpsServer else null
            val server = running ?: HttpsServer.create(InetSocketAddress("127.0.0.1", port), 64).apply {
                httpsConfigurator = HttpsConfigurator(sslContext())
                executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            }
            if (running != null) running.removeContext("/")
            server.createContext("/") { ex -> handle(ex) }
            if (running == null) {
                server.start()
                mbs.registerMBean(ServerSlot(server), name)
            }
            servers[port] = server
        }
    }

    fun stop() {
        val mbs = ManagementFactory.getPlatformMBeanServer()
        synchronized(mbs) {
            servers.forEach { (port, server) ->
                server.stop(0)
                runCatching { mbs.unregisterMBean(ObjectName("com.example.beatmonkey.stubs:type=Server,port=$port")) }
            }
            servers.clear()
        }
    }

    /** Back to the start state of library.json (all recorded calls, tokens and uploads dropped). */
    fun reset() {
        state = LibraryState.load(File(dataDir, "library.json"))
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val ports = args.mapNotNull { it.toIntOrNull() }.ifEmpty { listOf(StubPorts.server) }
        ports.forEach { start(it) }
        println("stand-in server on 127.0.0.1:${ports.joinToString(",")} (data ${dataDir.absolutePath})")
        Thread.currentThread().join()
    }

    private fun sslContext(): SSLContext {
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(File(dataDir, "stubs-tls.p12")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private val routes: List<(Call) -> Boolean> =
        listOf(SubsonicApi::handle, AuthApi::handle, OtherHostsApi::handle, BackendApi::handle)

    private fun handle(ex: HttpExchange) {
        val call = Call(ex, state)
        try {
            if (routes.none { it(call) }) call.json(404, mapOf("detail" to "Not Found"))
        } catch (e: HttpError) {
            call.json(e.code, mapOf("detail" to e.message))
        } catch (e: Exception) {
            runCatching { call.json(500, mapOf("detail" to (e.message ?: e.toString()))) }
        } finally {
            ex.close()
        }
    }
}

/** JVM-wide slot of a listening server (see [StubServer.start]). */
interface ServerSlotMBean {
    val server: Any
}

class ServerSlot(override val server: Any) : ServerSlotMBean

class HttpError(val code: Int, message: String) : RuntimeException(message)

/** One request: its path, query, body (JSON, form or multipart) and the ways to answer it. */
class Call(val ex: HttpExchange, val state: LibraryState) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
    val segments: List<String> = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
    val query: Map<String, List<String>> = parseForm(ex.requestURI.rawQuery)
    val body: ByteArray by lazy { ex.requestBody.readBytes() }

    fun q(name: String): String? = query[name]?.firstOrNull()
    fun qs(name: String): List<String> = query[name].orEmpty()
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    /** Absolute base of this request (scheme + Host header), for the URLs the answers carry. */
    val origin: String get() = "https://" + (header("Host") ?: "127.0.0.1")

    fun jsonBody(): JsonObject = runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }
        .getOrElse { throw HttpError(422, "JSON body expected") }

    fun form(): Map<String, List<String>> = parseForm(String(body, Charsets.UTF_8))

    fun multipart(): Map<String, Part> {
        val type = header("Content-Type") ?: throw HttpError(422, "multipart body expected")
        val boundary = type.substringAfter("boundary=", "").trim('"').ifEmpty { throw HttpError(422, "multipart body expected") }
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { raw ->
            val block = raw.removePrefix("\r\n")
            val head = block.substringBefore("\r\n\r\n")
            val content = block.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
            val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val ctype = head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            name to Part(filename, ctype, content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    /** The user of a valid access JWT in `Authorization: Bearer`, else 401. */
    fun bearerUser(): User {
        val token = header("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        return Jwt.verify(token)?.let { state.userBySub(it.get("sub")?.asString) }
            ?: throw HttpError(401, "Invalid or expired token")
    }

    fun json(code: Int, value: Any?) {
        bytes(code, "application/json", gson.toJson(value).toByteArray(Charsets.UTF_8))
    }

    fun bytes(code: Int, type: String, data: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (method == "HEAD") {
            ex.responseHeaders.set("Content-Length", data.size.toString())
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, if (data.isEmpty()) -1 else data.size.toLong())
            ex.responseBody.write(data)
        }
    }

    /** Streams [length] generated bytes, honouring a `Range: bytes=a-b` request (206). */
    fun ranged(type: String, length: Long, produce: (from: Long, to: Long, out: java.io.OutputStream) -> Unit) {
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = Regex("""bytes=(\d*)-(\d*)""").find(header("Range").orEmpty())
        var from = 0L
        var to = length - 1
        var code = 200
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) from = (length - (b.toLongOrNull() ?: 0)).coerceAtLeast(0) else {
                from = a.toLong(); if (b.isNotEmpty()) to = minOf(b.toLong(), length - 1)
            }
            if (from >= length) {
                ex.responseHeaders.set("Content-Range", "bytes */$length")
                ex.sendResponseHeaders(416, -1); return
            }
            code = 206
            ex.responseHeaders.set("Content-Range", "bytes $from-$to/$length")
        }
        val count = to - from + 1
        if (method == "HEAD") {
            ex.responseHeaders.set("Content-Length", count.toString()); ex.sendResponseHeaders(code, -1); return
        }
        ex.sendResponseHeaders(code, count)
        runCatching { produce(from, to, ex.responseBody) } // the client may hang up mid-stream
    }

    companion object {
        val gson = GsonBuilder().disableHtmlEscaping().create()

        fun parseForm(raw: String?): Map<String, List<String>> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            .groupBy({ it.first }, { it.second })
    }
}

class Part(val filename: String?, val contentType: String?, val data: ByteArray) {
    val text: String get() = String(data, Charsets.UTF_8)
}
