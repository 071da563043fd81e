/*
 * Carries a SOAP fault's code and text, plus an optional UPnP error code and description.
 */
package com.example.beatmonkey.crystal.sonos

data class SonosSoapFault(
    val faultCode: String,
    val faultString: String,
    val upnpErrorCode: Int?,
    val upnpErrorDescription: String?
)
