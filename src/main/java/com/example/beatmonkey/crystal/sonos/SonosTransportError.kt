/*
 * Defines a closed set of transport failures, each with a message for the user and a stable code
 * string for logging or branching. Most variants use a fixed code, and two build theirs from their
 * data.
 */
package com.example.beatmonkey.crystal.sonos

sealed class SonosTransportError(
    val userMessage: String,
    val code: String
) {
    class NetworkError(userMessage: String) : SonosTransportError(userMessage, "NETWORK_ERROR")

    class TimeoutError(userMessage: String) : SonosTransportError(userMessage, "TIMEOUT")

    class TlsPinningError(userMessage: String) :
        SonosTransportError(userMessage, "TLS_PINNING_ERROR")

    /**
     * Builds the code from the status, so a 404 gives "HTTP_404".
     */
    class HttpStatusError(val httpStatus: Int, userMessage: String) :
        SonosTransportError(userMessage, "HTTP_$httpStatus")

    class ResponseTooLargeError(userMessage: String) :
        SonosTransportError(userMessage, "RESPONSE_TOO_LARGE")

    class XmlSecurityError(userMessage: String) :
        SonosTransportError(userMessage, "XML_SECURITY_ERROR")

    /**
     * Uses the fault's UPnP error code in the code string, or "SOAP_FAULT_UNKNOWN" when that code
     * is null.
     */
    class SoapFaultError(val fault: SonosSoapFault, userMessage: String) : SonosTransportError(
        userMessage = userMessage,
        code = "SOAP_FAULT_${fault.upnpErrorCode ?: "UNKNOWN"}"
    )

    class PolicyViolation(userMessage: String) :
        SonosTransportError(userMessage, "POLICY_VIOLATION")

    class ExternalTakeoverError(userMessage: String) :
        SonosTransportError(userMessage, "EXTERNAL_TAKEOVER")

    /**
     * Keeps the HTTP status as a field, but the code stays fixed and does not include the status.
     */
    class ConnectionSecurityBlocked(val httpStatus: Int, userMessage: String) :
        SonosTransportError(userMessage, "CONNECTION_SECURITY_BLOCKED")
}
