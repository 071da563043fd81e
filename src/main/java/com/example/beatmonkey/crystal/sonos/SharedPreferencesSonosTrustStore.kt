/*
 * Persists trusted Sonos device pins as one JSON array string in private SharedPreferences. All
 * reads come from an in-memory copy loaded once at construction. Each change builds a new list
 * under the lock, swaps it into the volatile cache and writes the whole list back, so memory and
 * storage hold the same pins. Writes use apply, so the disk write happens in the background and
 * its failure is not reported. The pin set never includes CA certificates.
 */
package com.example.beatmonkey.crystal.sonos

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistente Sonos trust-store.
 * Bewaart alleen non-secret pin/fingerprint-metadata in app-private SharedPreferences.
 */
class SharedPreferencesSonosTrustStore(
    context: Context,
    prefsName: String = PREFS_NAME,
) : SonosTrustStore {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    private val lock = Any()
    /**
     * Loaded only here, so later changes to the same preferences by other code are not seen.
     */
    @Volatile private var cachedPins: List<SonosTlsConfig.PinnedLeafCert> = loadLocked()

    /**
     * Goes through getTrustedDevices, so the pin list is a copy taken under the lock.
     */
    override fun getPinSet(): SonosTlsConfig.SonosPinSet =
        SonosTlsConfig.SonosPinSet(pinnedCaCertificates = emptyList(), pinnedLeafPins = getTrustedDevices())

    override fun getTrustedDevices(): List<SonosTlsConfig.PinnedLeafCert> = synchronized(lock) {
        cachedPins.toList()
    }

    override fun findTrustedDevice(udn: String?, deviceId: String?): SonosTlsConfig.PinnedLeafCert? =
        synchronized(lock) {
            // Lookup follows the in-memory store's rules: blank inputs are ignored, two absent
            // inputs give null, and every given value must match the same pin.
            val normalizedUdn = udn?.let(::normalizeUdn)?.takeIf { it.isNotEmpty() }
            val normalizedDeviceId = deviceId?.trim()?.uppercase(java.util.Locale.US)?.takeIf { it.isNotEmpty() }
            if (normalizedUdn == null && normalizedDeviceId == null) return null
            cachedPins.firstOrNull { pin ->
                (normalizedUdn == null || normalizeUdn(pin.udn) == normalizedUdn) &&
                    (normalizedDeviceId == null || pin.deviceId.equals(normalizedDeviceId, ignoreCase = true))
            }
        }

    override fun trustDevice(pin: SonosTlsConfig.PinnedLeafCert) {
        val normalizedUdn = normalizeUdn(pin.udn)
        require(normalizedUdn.isNotEmpty() && pin.deviceId.isNotBlank()) {
            "Sonos pin vereist geldige UDN en deviceId"
        }
        val normalized = pin.copy(
            udn = normalizedUdn,
            deviceId = pin.deviceId.trim().uppercase(java.util.Locale.US),
            certSha256Hex = pin.certSha256Hex.lowercase(java.util.Locale.US),
            spkiSha256Hex = pin.spkiSha256Hex.lowercase(java.util.Locale.US),
        )
        synchronized(lock) {
            // Drops any pin with the same normalized UDN and appends the new one, so a re-trusted
            // device moves to the end of the list.
            val next = cachedPins.filterNot { normalizeUdn(it.udn) == normalizedUdn } + normalized
            cachedPins = next
            persistLocked(next)
        }
    }

    override fun removeDevice(udn: String) {
        // A UDN that normalizes to empty returns early without touching storage.
        val normalizedUdn = normalizeUdn(udn).takeIf { it.isNotEmpty() } ?: return
        synchronized(lock) {
            val next = cachedPins.filterNot { normalizeUdn(it.udn) == normalizedUdn }
            cachedPins = next
            persistLocked(next)
        }
    }

    override fun clearAll() {
        synchronized(lock) {
            cachedPins = emptyList()
            // Removing the key is enough, because loadLocked treats a missing key as no pins.
            prefs.edit().remove(KEY_TRUSTED_PINS_JSON).apply()
        }
    }

    private fun loadLocked(): List<SonosTlsConfig.PinnedLeafCert> {
        val raw = prefs.getString(KEY_TRUSTED_PINS_JSON, null) ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        // Any JSON parse failure discards the whole stored list, while single bad entries are just
        // skipped.
        return runCatching {
            val arr = JSONArray(raw)
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val udn = normalizeUdn(obj.optString("udn"))
                    val deviceId = obj.optString("deviceId").trim().uppercase(java.util.Locale.US)
                    val certSha = obj.optString("certSha256Hex").trim().lowercase(java.util.Locale.US)
                    val spkiSha = obj.optString("spkiSha256Hex").trim().lowercase(java.util.Locale.US)
                    // An entry needs a UDN, a deviceId and both hashes at exactly 64 characters,
                    // the hex length of a SHA-256 digest.
                    if (udn.isEmpty() || deviceId.isEmpty() || certSha.length != 64 || spkiSha.length != 64) continue
                    add(
                        SonosTlsConfig.PinnedLeafCert(
                            label = obj.optString("label").ifBlank { "Sonos $deviceId" },
                            deviceId = deviceId,
                            udn = udn,
                            certSha256Hex = certSha,
                            spkiSha256Hex = spkiSha,
                            capturedAtUtc = obj.optString("capturedAtUtc"),
                            notBeforeUtc = obj.optString("notBeforeUtc"),
                            notAfterUtc = obj.optString("notAfterUtc"),
                            notBeforeMs = obj.optLong("notBeforeMs", 0L),
                            notAfterMs = obj.optLong("notAfterMs", 0L),
                            subjectCn = obj.optString("subjectCn").ifBlank { deviceId },
                            issuerCn = obj.optString("issuerCn"),
                            trustedAtMs = obj.optLong("trustedAtMs", 0L),
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun persistLocked(pins: List<SonosTlsConfig.PinnedLeafCert>) {
        // Field names must match the ones loadLocked reads, or those values are lost on the next
        // load.
        val arr = JSONArray()
        pins.forEach { pin ->
            arr.put(JSONObject().apply {
                put("label", pin.label)
                put("deviceId", pin.deviceId)
                put("udn", pin.udn)
                put("certSha256Hex", pin.certSha256Hex)
                put("spkiSha256Hex", pin.spkiSha256Hex)
                put("capturedAtUtc", pin.capturedAtUtc)
                put("notBeforeUtc", pin.notBeforeUtc)
                put("notAfterUtc", pin.notAfterUtc)
                put("notBeforeMs", pin.notBeforeMs)
                put("notAfterMs", pin.notAfterMs)
                put("subjectCn", pin.subjectCn)
                put("issuerCn", pin.issuerCn)
                put("trustedAtMs", pin.trustedAtMs)
            })
        }
        prefs.edit().putString(KEY_TRUSTED_PINS_JSON, arr.toString()).apply()
    }

    private fun normalizeUdn(raw: String): String =
        Companion.normalizeUdn(raw)

    companion object {
        const val PREFS_NAME = "sonos_tls_trust"
        private const val KEY_TRUSTED_PINS_JSON = "trusted_leaf_pins_v1"

        // Uppercases after stripUuidPrefix, so UDNs differing only in case are treated as the same
        // device.
        internal fun normalizeUdn(raw: String): String =
            SonosTopologySnapshot.stripUuidPrefix(raw).uppercase(java.util.Locale.US)
    }
}
