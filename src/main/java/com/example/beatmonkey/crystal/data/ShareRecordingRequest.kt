/*
 * Request body for create; kind defaults to "song" when omitted.
 */
package com.example.beatmonkey.crystal.data

data class ShareRecordingRequest(val kind: String = "song", val id: String)
