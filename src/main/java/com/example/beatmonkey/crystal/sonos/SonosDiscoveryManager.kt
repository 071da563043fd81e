package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.sonos.SonosEndpointPolicy.ValidatedEndpoint
import com.example.beatmonkey.crystal.util.Sanitizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Bounded SSDP discovery ([DEFAULT_SSDP_TIMEOUT_MS]) met caps op antwoorden en
 * unieke kandidaat-IP's om CPU/geheugen-verspilling te beperken.
 *
 * Discovery-policy:
 * - Cleartext http://:1400 fallback wordt niet ondersteund.
 * - Als allowHttpDiscoveryFallback=true, faalt de call met een PolicyViolation-fout.
 */
class SonosDiscoveryManager(
    private val transport: SonosTransport,
    internal val multicastLock: SonosMulticastLock = NoOpSonosMulticastLock,
    private val ssdpTransportFactory: () -> SonosSsdpTransport = { UdpSonosSsdpTransport() },
    private val ssdpTimeoutMs: Long = DEFAULT_SSDP_TIMEOUT_MS,
    private val maxReplies: Int = DEFAULT_MAX_REPLIES,
    private val maxCandidatesToVerify: Int = DEFAULT_MAX_CANDIDATES,
    /**
     * Cleartext HTTP-1400 discovery-fallback: afgeschakeld (default false).
     * Als true: fail-closed met een PolicyViolation. Geen cleartext-transport.
     */
    private val allowHttpDiscoveryFallback: Boolean = false,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val logger: (String, String) -> Unit = { _, _ -> },
) {
    data class DiscoveryResult(
        val speakers: List<SonosDiscoveredSpeaker>,
        val repliesProcessed: Int,
        val rejectedReplies: Int,
        /** Waarschuwingen voor kandidaten die niet geverifieerd konden worden. */
        val warnings: List<String> = emptyList(),
        /**
         * Kandidaten die via SSDP zichtbaar zijn maar wegens een TLS-pinningfout
         * niet vertrouwd worden.
         */
        val untrustedCandidates: List<UntrustedCandidate> = emptyList(),
    )

    /** Kandidaat-speaker die wegens een TLS-pinningfout niet vertrouwd wordt. */
    data class UntrustedCandidate(
        val ip: String,
        val reason: String,
        val roomNameHint: String? = null,
    )

    data class ManualVerificationResult(
        val selectedSpeaker: SonosDiscoveredSpeaker,
        val visibleSpeakers: List<SonosDiscoveredSpeaker>,
    )

    /** Interne type voor een geparseerde, gevalideerde SSDP-kandidaat. */
    private data class ValidatedSsdpCandidate(
        val endpoint: ValidatedEndpoint,
        val usn: String?,
    )

    /**
     * One discovery pass handed to [onResult]. No result is cached between passes, so every pass
     * probes the network and [forceProbe] has nothing further to bypass.
     */
    suspend fun discoverOnce(forceProbe: Boolean = false, onResult: (DiscoveryResult) -> Unit) {
        onResult(discoverSpeakers())
    }

    suspend fun discoverSpeakers(
        onProgress: (List<SonosDiscoveredSpeaker>) -> Unit = {},
    ): DiscoveryResult {
        // Cleartext HTTP :1400 discovery-fallback wordt niet ondersteund; de flag laat de call
        // falen met een PolicyViolation.
        if (allowHttpDiscoveryFallback) {
            throw SonosTransportException(
                SonosTransportError.PolicyViolation(
                    "Cleartext HTTP :1400 discovery fallback wordt niet ondersteund; " +
                        "Sonos vereist HTTPS :1443",
                ),
            )
        }

        val warnings = mutableListOf<String>()
        val untrustedCandidates = mutableListOf<UntrustedCandidate>()
        var rejected = 0
        var replies = 0

        // ip → gevalideerde kandidaat (first-win voor ip-level dedupe)
        val validatedByIp = linkedMapOf<String, ValidatedEndpoint>()
        val seenUsns = HashSet<String>()

        // ── SSDP-fase ──
        // Elke datagram-ontvangst heeft een expliciete deadline zodat een leeg netwerk
        // de bounded SSDP-timeout respecteert en nooit onbeperkt wacht.
        withContext(ioDispatcher) {
            val socket = ssdpTransportFactory()
            multicastLock.acquire()
            try {
                val pollMs = ssdpTimeoutMs.coerceAtMost(500L).toInt().coerceAtLeast(100)
                socket.open(soTimeoutMs = pollMs)

                val payloadBytes = SSDP_M_SEARCH_PAYLOAD.toByteArray(Charsets.UTF_8)
                socket.sendSearch(SSDP_MULTICAST_ADDR, SSDP_PORT, payloadBytes)

                val endMs = clockMs() + ssdpTimeoutMs
                while (isActive &&
                    replies < maxReplies &&
                    validatedByIp.size < maxCandidatesToVerify &&
                    clockMs() < endMs
                ) {
                    val packet = socket.receivePacket(maxBytes = MAX_SSDP_PACKET_BYTES) ?: continue
                    replies++

                    val candidate = parseAndValidateSsdpPacket(packet) ?: run {
                        rejected++
                        return@run null
                    } ?: continue

                    // USN dedupe (case-insensitive)
                    val usn = candidate.usn?.lowercase()
                    if (usn != null && !seenUsns.add(usn)) continue

                    validatedByIp.putIfAbsent(candidate.endpoint.hostIp, candidate.endpoint)
                }
            } finally {
                withContext(NonCancellable) {
                    try {
                        socket.close()
                    } catch (e: Exception) {
                    }
                    multicastLock.release()
                }
            }
        }

        // ── HTTP-verificatie fase ──
        val verifiedSpeakers = resolveCandidatesToCoordinators(
            candidateIps = validatedByIp.keys.toList(),
            warnings = warnings,
            untrustedCandidates = untrustedCandidates,
            onProgress = onProgress,
        )

        return DiscoveryResult(
            speakers = verifiedSpeakers,
            repliesProcessed = replies,
            rejectedReplies = rejected,
            warnings = warnings,
            untrustedCandidates = untrustedCandidates,
        )
    }

    /**
     * Handmatige verificatie van een lokaal speaker-IP via de endpoint-policy.
     * Resolveert (in deze volgorde):
     *   1. deviceDescription van het ip-adres (verplicht)
     *   2. topologie → koordinator-split
     *   3. Fallback zonder topologie als die faalt (behalve bij TLS- of beveiligingsfouten)
     */
    suspend fun verifyManualSpeakerIp(rawIp: String): SonosDiscoveredSpeaker =
        verifyManualSpeakerWithTopology(rawIp).selectedSpeaker

    /**
     * Verifieert een handmatig IP en geeft ook de volledige zichtbare topologie terug voor
     * groep-verfijning na de eerste ontdekking. De [ManualVerificationResult.visibleSpeakers]
     * bevatten alle koordinatoren die vanuit de queried-speaker zichtbaar zijn.
     */
    suspend fun verifyManualSpeakerWithTopology(rawIp: String): ManualVerificationResult {
        if (allowHttpDiscoveryFallback) {
            throw SonosTransportException(
                SonosTransportError.PolicyViolation(
                    "Cleartext HTTP :1400 discovery fallback wordt niet ondersteund; " +
                        "Sonos vereist HTTPS :1443",
                ),
            )
        }

        val validatedIp = try {
            SonosEndpointPolicy.requireManualLocalIpv4(rawIp)
        } catch (e: SonosEndpointPolicy.PolicyViolationException) {
            throw SonosTransportException(
                SonosTransportError.PolicyViolation(e.message ?: "Ongeldig lokaal IPv4-adres"),
                e,
            )
        }

        val deviceDesc = transport.fetchDeviceDescription(validatedIp)

        // Probeer topologie voor bredere context (niet verplicht)
        val topology = try {
            transport.getZoneGroupState(validatedIp, deviceDesc.udn)
        } catch (e: SonosTransportException) {
            // Re-propagate TLS-fouten vanuit getZoneGroupState zodat fail-closed werkt
            when (e.error) {
                is SonosTransportError.TlsPinningError,
                is SonosTransportError.ConnectionSecurityBlocked,
                -> throw e
                else -> {
                    logger("SonosDiscovery", "Topology fallback voor speaker: ${Sanitizer.sanitizeException(e)}")
                    null
                }
            }
        }

        val selected = buildCoordinatorSpeaker(
            queriedIp = validatedIp,
            desc = deviceDesc,
            topology = topology,
        )

        // Combineer alle zichtbare speakers uit de topologie voor groep-verfijning
        val allSpeakers = linkedMapOf<String, SonosDiscoveredSpeaker>()
        allSpeakers[selected.coordinatorUuid] = selected
        topology?.visibleCoordinatorSpeakers()?.forEach { speaker ->
            allSpeakers.putIfAbsent(speaker.coordinatorUuid, speaker)
        }

        return ManualVerificationResult(
            selectedSpeaker = selected,
            visibleSpeakers = allSpeakers.values.toList(),
        )
    }

    // ── Interne verwerkingshulpmiddelen ──────────────────────────────────────

    private suspend fun resolveCandidatesToCoordinators(
        candidateIps: List<String>,
        warnings: MutableList<String>,
        untrustedCandidates: MutableList<UntrustedCandidate>,
        onProgress: (List<SonosDiscoveredSpeaker>) -> Unit,
    ): List<SonosDiscoveredSpeaker> {
        val verified = linkedMapOf<String, SonosDiscoveredSpeaker>()

        // Topologie-samenvatting voor de roomName-hint: zichtbare ZoneName per speaker-IP.
        val zoneNameByIp = HashMap<String, String>()
        // Kandidaten geweigerd door TLS-pinning; worden niet als geverifieerd opgenomen.
        val tlsBlockedIps = ArrayList<UntrustedCandidate>()

        for (ip in candidateIps) {
            if (!currentCoroutineContext().isActive) break

            val desc = try {
                transport.fetchDeviceDescription(ip)
            } catch (e: CancellationException) {
                throw e
            } catch (e: SonosTransportException) {
                when (val err = e.error) {
                    is SonosTransportError.TlsPinningError -> {
                        // Zichtbaar maar niet vertrouwd: registreer als untrusted kandidaat (ip + reden).
                        tlsBlockedIps.add(UntrustedCandidate(ip, err.userMessage))
                        warnings.add(err.userMessage)
                        logger("SonosDiscovery", "Discovery candidate geweigerd: ${Sanitizer.sanitizeException(e)}")
                        continue
                    }
                    else -> {
                        warnings.add(err.userMessage)
                        logger("SonosDiscovery", "Discovery candidate geweigerd: ${Sanitizer.sanitizeException(e)}")
                        continue
                    }
                }
            } catch (e: Exception) {
                warnings.add("Sonos speaker kon niet worden geverifieerd")
                logger("SonosDiscovery", "Discovery fout: ${Sanitizer.sanitizeException(e)}")
                continue
            }

            val topology = try {
                transport.getZoneGroupState(
                    ip = ip,
                    expectedUdn = desc.udn,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: SonosTransportException) {
                when (val err = e.error) {
                    is SonosTransportError.TlsPinningError -> {
                        // TLS-fout in topologie-fase → ook als untrusted kandidaat melden.
                        tlsBlockedIps.add(UntrustedCandidate(ip, err.userMessage, desc.roomName.takeIf { it.isNotBlank() }))
                        warnings.add(err.userMessage)
                        continue
                    }
                    is SonosTransportError.ConnectionSecurityBlocked -> {
                        warnings.add(err.userMessage)
                        continue
                    }
                    else -> {
                        // Lokale fallback: speaker gevonden maar topologie tijdelijk niet beschikbaar
                        null
                    }
                }
            } catch (e: Exception) {
                warnings.add("Sonos speaker kon niet worden geverifieerd")
                logger("SonosDiscovery", "Discovery fout: ${Sanitizer.sanitizeException(e)}")
                continue
            }

            try {
                // Bouw ZoneName-summary voor deze speaker (alle zichtbare leden in dit topologie-response)
                topology?.groups?.forEach { group ->
                    group.members.forEach { member ->
                        val mIp = member.locationIp
                        val mName = member.zoneName?.takeIf { it.isNotBlank() }
                        if (mIp != null && mName != null) zoneNameByIp.putIfAbsent(mIp, mName)
                    }
                }

                // Promoveer naar coordinator-speaker
                val speaker = buildCoordinatorSpeaker(
                    queriedIp = ip,
                    desc = desc,
                    topology = topology,
                )
                verified[speaker.coordinatorUuid] = speaker

                // Extra zichtbare koordinatoren uit dezelfde topologie.
                topology?.visibleCoordinatorSpeakers()?.forEach { extra ->
                    verified.putIfAbsent(extra.coordinatorUuid, extra)
                }

                // Progressief rapporteren bij elke nieuwe geverifieerde speaker
                onProgress(verified.values.toList())
            } catch (e: CancellationException) {
                throw e
            } catch (e: SonosTransportException) {
                val err = e.error
                if (err is SonosTransportError.TlsPinningError) {
                    tlsBlockedIps.add(UntrustedCandidate(ip, err.userMessage))
                }
                warnings.add(err.userMessage)
                logger("SonosDiscovery", "Discovery candidate geweigerd: ${Sanitizer.sanitizeException(e)}")
            } catch (e: Exception) {
                warnings.add("Sonos speaker kon niet worden geverifieerd")
                logger("SonosDiscovery", "Discovery fout: ${Sanitizer.sanitizeException(e)}")
            }
        }

        // TLS-geblokkeerde kandidaten zonder kamernaam krijgen een hint uit de topologie-samenvatting.
        tlsBlockedIps.forEach { cand ->
            untrustedCandidates.add(
                if (cand.roomNameHint == null) cand.copy(roomNameHint = zoneNameByIp[cand.ip]) else cand,
            )
        }

        return verified.values.toList()
    }

    /**
     * Bouwt de best beschikbare coordinator-speaker op uit device description + optionele topologie.
     */
    private fun buildCoordinatorSpeaker(
        queriedIp: String,
        desc: SonosDeviceDescription,
        topology: SonosTopologySnapshot?,
    ): SonosDiscoveredSpeaker {
        // Koordinator-resolutie: als topologie beschikbaar en de speaker is een volger,
        // gebruik de groepscoördinator als opgeslagen adres.
        val group = topology?.resolveCoordinatorFor(desc.rinconId, queriedIp)
        val coord = group?.coordinator
        
        val locationIp = coord?.locationIp ?: queriedIp
        val coordinatorUuid = coord?.uuid ?: desc.rinconId
        
        val visGroups = group?.visibleMembers ?: emptyList()
        
        // Kamernaam: roomName uit de device description, anders de zonenaam uit de topologie
        // of de friendlyName.
        val finalRoomName = desc.roomName.ifBlank {
            visGroups.firstOrNull { it.locationIp == queriedIp }?.zoneName
                ?: coord?.zoneName
                ?: desc.friendlyName
        }
        
        // Haal de ZoneName (groepsnaam) op
        val health = coord?.zoneName?.takeIf { it.isNotBlank() }
            ?: visGroups.firstOrNull { it.uuid == coordinatorUuid }?.zoneName
            ?: finalRoomName
            
        val membersCount = visGroups.size.coerceAtLeast(1)

        // Voorkeur: MAC-gebaseerde deviceId uit de device description, anders afgeleid uit de RINCON-id.
        val resolvedDeviceIdFromMac = if (coordinatorUuid.equals(desc.rinconId, ignoreCase = true))
            desc.deviceIdFromMac ?: SonosTopologySnapshot.extractDeviceIdFromRincon(coordinatorUuid)
        else
            SonosTopologySnapshot.extractDeviceIdFromRincon(coordinatorUuid)

        return SonosDiscoveredSpeaker(
            uuid = desc.rinconId,
            roomName = finalRoomName,
            modelName = desc.modelName.ifBlank { "Sonos" },
            hostIp = queriedIp,
            sslPort = desc.sslPort ?: 1443,
            coordinatorUuid = coordinatorUuid,
            coordinatorIp = locationIp,
            coordinatorRoomName = health,
            groupMemberCount = membersCount,
            swGen = desc.swGen ?: coord?.swGen,
            softwareVersion = desc.softwareVersion,
            deviceId = resolvedDeviceIdFromMac,
        )
    }

    // ── SSDP-helpers ────────────────────────────────────────────────────────

    private fun parseAndValidateSsdpPacket(packet: SsdpRawPacket): ValidatedSsdpCandidate? {
        val headers = parseSsdpHeaders(packet.payload)
        val st = headers["st"]
        val usn = headers["usn"]

        // Sonos ZonePlayer-significator
        val isSonosReply = (st != null && st.contains(SONOS_ZONE_PLAYER_ST, ignoreCase = true)) ||
            (usn != null && usn.contains("RINCON_", ignoreCase = true))
        if (!isSonosReply) return null

        val locationHeader = headers["location"] ?: return null
        val validatedEndpoint = try {
            SonosEndpointPolicy.validateSsdpLocation(locationHeader, packet.sourceIp)
        } catch (e: SonosEndpointPolicy.PolicyViolationException) {
            return null
        }
        return ValidatedSsdpCandidate(endpoint = validatedEndpoint, usn = usn)
    }

    private fun parseSsdpHeaders(payload: String): Map<String, String> {
        val headers = HashMap<String, String>()
        payload.split('\n').forEach { rawLine ->
            val line = rawLine.trimEnd('\r')
            val colon = line.indexOf(':')
            if (colon > 0) {
                val key = line.substring(0, colon).trim().lowercase()
                val value = line.substring(colon + 1).trim()
                if (key.isNotEmpty() && value.isNotEmpty()) headers.putIfAbsent(key, value)
            }
        }
        return headers
    }

    companion object {
        const val DEFAULT_SSDP_TIMEOUT_MS = 3_500L
        const val DEFAULT_MAX_REPLIES = 32
        const val DEFAULT_MAX_CANDIDATES = 16
        const val SSDP_MULTICAST_ADDR = "239.255.255.250"
        const val SSDP_PORT = 1900
        const val SONOS_ZONE_PLAYER_ST = "urn:schemas-upnp-org:device:ZonePlayer:1"
        const val MAX_SSDP_PACKET_BYTES = 4096

        val SSDP_M_SEARCH_PAYLOAD =
            "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: $SONOS_ZONE_PLAYER_ST\r\n" +
                "USER-AGENT: BeatmonkeyCrystal/1.0 UPnP/1.1\r\n" +
                "\r\n"
    }
}
