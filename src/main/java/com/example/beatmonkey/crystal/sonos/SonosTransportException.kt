/*
 * Wraps a transport error as an unchecked exception whose message is the error's userMessage.
 */
package com.example.beatmonkey.crystal.sonos

class SonosTransportException(
    val error: SonosTransportError,
    cause: Throwable? = null
) : RuntimeException(error.userMessage, cause)
