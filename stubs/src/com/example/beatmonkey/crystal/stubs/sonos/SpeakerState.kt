/*
 * Stand-in for a Sonos speaker (a device that can't be had here): the state one ZonePlayer keeps
 * and the UPnP actions that change or report it (AVTransport, RenderingControl,
 * GroupRenderingControl, ZoneGroupTopology). The position advances on the clock while playing; the
 * speaker fetches nothing, it only records the URI and metadata it is given.
 */
package com.example.beatmonkey.crystal.stubs.sonos

import java.io.StringReader
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** A UPnP error answered as a SOAP fault. */
class UpnpError(val code: Int, message: String) : Exception(message)

class SpeakerState(val ip: String, val deviceId: String, private val clockMs: () -> Long = System::currentTimeMillis) {
    val udn = "RINCON_${deviceId}01400"
    val roomName = "Stand-in Room"

    private var uri = ""
    private var metadata = ""
    private var durationMs: Long? = null
    private var nextUri = ""
    private var nextMetadata = ""
    private var state = "STOPPED"
    private var positionMs = 0L
    private var playingSinceMs = 0L
    private var volume = 20
    private var muted = false

    /** Runs [action] of [service] with its arguments and returns the response's output arguments. */
    @Synchronized
    fun invoke(service: String, action: String, args: Map<String, String>): List<Pair<String, String>> {
        // InstanceID, Channel and Speed are never read, so any value or none is accepted, unlike
        // UPnP, where they are required arguments of these actions.
        advance()
        // GroupRenderingControl's actions are GetGroupVolume, SetGroupMute...: the same as RenderingControl's.
        val name = if (service == "GroupRenderingControl") action.replace("Group", "") else action
        return when (service to name) {
            "ZoneGroupTopology" to "GetZoneGroupState" -> listOf("ZoneGroupState" to zoneGroupState())
            "AVTransport" to "SetAVTransportURI" -> {
                uri = arg(args, "CurrentURI")
                metadata = args["CurrentURIMetaData"].orEmpty()
                durationMs = durationOf(metadata)
                state = "STOPPED"
                positionMs = 0
                emptyList()
            }
            "AVTransport" to "SetNextAVTransportURI" -> {
                nextUri = arg(args, "NextURI")
                nextMetadata = args["NextURIMetaData"].orEmpty()
                emptyList()
            }
            "AVTransport" to "Play" -> {
                if (uri.isEmpty()) throw UpnpError(701, "Transition not available")
                if (state != "PLAYING") {
                    state = "PLAYING"
                    playingSinceMs = clockMs()
                }
                emptyList()
            }
            "AVTransport" to "Pause" -> {
                if (state != "PLAYING") throw UpnpError(701, "Transition not available")
                positionMs = currentPositionMs()
                state = "PAUSED_PLAYBACK"
                emptyList()
            }
            "AVTransport" to "Stop" -> {
                state = "STOPPED"
                positionMs = 0
                emptyList()
            }
            "AVTransport" to "Seek" -> {
                // Only REL_TIME seeks are taken; a real speaker also seeks by TRACK_NR within its
                // queue, which gets fault 710 here.
                if (arg(args, "Unit") != "REL_TIME") throw UpnpError(710, "Seek mode not supported")
                if (uri.isEmpty()) throw UpnpError(701, "Transition not available")
                val target = parseTime(arg(args, "Target")) ?: throw UpnpError(402, "Invalid Args")
                if (durationMs?.let { target > it } == true) throw UpnpError(711, "Illegal seek target")
                positionMs = target
                playingSinceMs = clockMs()
                emptyList()
            }
            "AVTransport" to "GetTransportInfo" ->
                listOf("CurrentTransportState" to state, "CurrentTransportStatus" to "OK", "CurrentSpeed" to "1")
            "AVTransport" to "GetPositionInfo" -> listOf(
                "Track" to if (uri.isEmpty()) "0" else "1",
                "TrackDuration" to (durationMs?.let(::formatTime) ?: "0:00:00"),
                "TrackMetaData" to metadata,
                "TrackURI" to uri,
                "RelTime" to formatTime(currentPositionMs()),
                "AbsTime" to "NOT_IMPLEMENTED",
                "RelCount" to "2147483647",
                "AbsCount" to "2147483647",
            )
            "AVTransport" to "GetMediaInfo" -> listOf(
                "NrTracks" to if (uri.isEmpty()) "0" else "1",
                "MediaDuration" to "NOT_IMPLEMENTED",
                "CurrentURI" to uri,
                "CurrentURIMetaData" to metadata,
                "NextURI" to nextUri,
                "NextURIMetaData" to nextMetadata,
                "PlayMedium" to "NETWORK",
                "RecordMedium" to "NOT_IMPLEMENTED",
                "WriteStatus" to "NOT_IMPLEMENTED",
            )
            // One speaker alone: its group volume and mute are its own.
            "RenderingControl" to "GetVolume", "GroupRenderingControl" to "GetVolume" ->
                listOf("CurrentVolume" to volume.toString())
            "RenderingControl" to "SetVolume", "GroupRenderingControl" to "SetVolume" -> {
                volume = arg(args, "DesiredVolume").toIntOrNull()?.takeIf { it in 0..100 }
                    ?: throw UpnpError(402, "Invalid Args")
                emptyList()
            }
            "RenderingControl" to "GetMute", "GroupRenderingControl" to "GetMute" ->
                listOf("CurrentMute" to if (muted) "1" else "0")
            "RenderingControl" to "SetMute", "GroupRenderingControl" to "SetMute" -> {
                muted = when (arg(args, "DesiredMute").lowercase(Locale.ROOT)) {
                    "1", "true" -> true
                    "0", "false" -> false
                    else -> throw UpnpError(402, "Invalid Args")
                }
                emptyList()
            }
            else -> throw UpnpError(401, "Invalid Action")
        }
    }

    private fun arg(args: Map<String, String>, name: String) = args[name] ?: throw UpnpError(402, "Invalid Args")

    private fun currentPositionMs(): Long =
        if (state == "PLAYING") positionMs + (clockMs() - playingSinceMs) else positionMs

    /** At the end of a track of known length the next URI (if any) plays on, else the speaker stops. */
    private fun advance() {
        // With no duration in the metadata the track never ends here, where a real speaker learns
        // the length from the stream it fetches.
        val end = durationMs ?: return
        if (state != "PLAYING" || currentPositionMs() < end) return
        if (nextUri.isNotEmpty()) {
            uri = nextUri
            metadata = nextMetadata
            durationMs = durationOf(metadata)
            nextUri = ""
            nextMetadata = ""
            positionMs = 0
            playingSinceMs = clockMs()
        } else {
            state = "STOPPED"
            positionMs = 0
        }
    }

    /**
     * The topology always holds one group with this speaker as its only member and coordinator, so
     * a household of several speakers cannot be shown.
     */
    fun zoneGroupState(): String =
        "<ZoneGroupState><ZoneGroups><ZoneGroup Coordinator=\"$udn\" ID=\"$udn:1\">" +
            "<ZoneGroupMember UUID=\"$udn\" Location=\"https://$ip:1443/xml/device_description.xml\" " +
            "ZoneName=\"$roomName\" SoftwareVersion=\"$SOFTWARE_VERSION\" SWGen=\"2\" SSLPort=\"1443\" " +
            "HHSSLPort=\"1843\" Invisible=\"0\"/></ZoneGroup></ZoneGroups><VanishedDevices/></ZoneGroupState>"

    fun deviceDescription(): String {
        val mac = deviceId.chunked(2).joinToString(":")
        fun service(name: String, path: String) =
            "<service><serviceType>urn:schemas-upnp-org:service:$name:1</serviceType>" +
                "<serviceId>urn:upnp-org:serviceId:$name</serviceId><controlURL>$path/Control</controlURL>" +
                "<eventSubURL>$path/Event</eventSubURL><SCPDURL>/xml/${name}1.xml</SCPDURL></service>"
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">" +
            "<specVersion><major>1</major><minor>0</minor></specVersion><device>" +
            "<deviceType>urn:schemas-upnp-org:device:ZonePlayer:1</deviceType>" +
            "<friendlyName>$ip - Sonos One - $udn</friendlyName><manufacturer>Sonos, Inc.</manufacturer>" +
            "<modelNumber>S18</modelNumber><modelName>Sonos One</modelName>" +
            "<softwareVersion>$SOFTWARE_VERSION</softwareVersion><swGen>2</swGen><roomName>$roomName</roomName>" +
            "<UDN>uuid:$udn</UDN><MACAddress>$mac</MACAddress><serialNum>${mac.replace(':', '-')}:A</serialNum>" +
            "<SSLPort>1443</SSLPort><securehhSSLPort>1843</securehhSSLPort><serviceList>" +
            service("ZoneGroupTopology", "/ZoneGroupTopology") + service("DeviceProperties", "/DeviceProperties") +
            service("GroupManagement", "/GroupManagement") + "</serviceList><deviceList><device>" +
            "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>" +
            "<friendlyName>$roomName - Sonos One Media Renderer</friendlyName><UDN>uuid:${udn}_MR</UDN><serviceList>" +
            listOf("RenderingControl", "ConnectionManager", "AVTransport", "Queue", "GroupRenderingControl")
                .joinToString("") { service(it, "/MediaRenderer/$it") } +
            "</serviceList></device></deviceList></device></root>"
    }

    companion object {
        const val SOFTWARE_VERSION = "79.1-56030"

        fun formatTime(ms: Long): String =
            (ms / 1000).let { String.format(Locale.US, "%d:%02d:%02d", it / 3600, it / 60 % 60, it % 60) }

        fun parseTime(text: String): Long? {
            val parts = text.trim().substringBefore('.').split(':').map { it.toLongOrNull() ?: return null }
            if (parts.size != 3 || parts.any { it < 0 } || parts[1] > 59 || parts[2] > 59) return null
            return (parts[0] * 3600 + parts[1] * 60 + parts[2]) * 1000
        }

        /** The `duration` of the DIDL-Lite `<res>` in [metadata], if any. */
        private fun durationOf(metadata: String): Long? = runCatching {
            val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(InputSource(StringReader(metadata)))
            (doc.getElementsByTagNameNS("*", "res").item(0) as? Element)?.getAttribute("duration")?.let(::parseTime)
        }.getOrNull()
    }
}
