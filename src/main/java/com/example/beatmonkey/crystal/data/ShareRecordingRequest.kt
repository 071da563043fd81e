/*
 * Request body for create; kind defaults to "song" when omitted.
 */
package com.example.beatmonkey.crystal.data

data class ShareRecordingRequest(val kind: String = "song", val id: String) {
    /** A song recording, by its music-server song id. */
    constructor(server_song_id: String) : this("song", server_song_id)
}
