/*
 * Stand-ins: where the replacements of the app's servers and devices listen on this machine (see README).
 */
package com.example.beatmonkey.crystal.stubs

object StubPorts {
    /** HTTPS port of the server stand-in (music server, backend, auth, share, OTA, downloads): 443, as the app's
     *  fixed https:// hosts carry no port. */
    val server: Int get() = System.getProperty("stub.server.port")?.toIntOrNull() ?: 443
}
