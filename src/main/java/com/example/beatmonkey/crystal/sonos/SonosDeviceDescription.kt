/*
 * Holds the fields read from a Sonos device description, including its service list, and derives a
 * normalized device id from its MAC address.
 */
package com.example.beatmonkey.crystal.sonos

data class SonosDeviceDescription(
    val deviceType: String,
    val udn: String,
    val rinconId: String,
    val friendlyName: String,
    val roomName: String,
    val modelName: String,
    val modelNumber: String,
    val softwareVersion: String,
    val swGen: Int?,
    val macAddress: String?,
    val serialNum: String?,
    val sslPort: Int?,
    val securehhSslPort: Int?,
    val services: List<SonosServiceDescriptor>,
) {
    // MAC address without separators, upper-cased; null unless it is exactly 12 hex digits
    val deviceIdFromMac: String?
        get() {
            // Both separator styles are stripped, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
            val mac = macAddress?.replace(":", "")?.replace("-", "")?.uppercase()
            // A null macAddress makes mac null, so the length check fails and null is returned.
            if (mac?.length == 12 && mac.all { it in '0'..'9' || it in 'A'..'F' }) {
                return mac
            }
            return null
        }
}
