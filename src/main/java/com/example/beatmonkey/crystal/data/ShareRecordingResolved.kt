/*
 * Response body of resolve, giving the song id behind a recording.
 */
package com.example.beatmonkey.crystal.data

data class ShareRecordingResolved(val song_id: String)
