/*
 * Response body of create, holding the new recording id.
 */
package com.example.beatmonkey.crystal.data

data class ShareRecordingCreated(val recording_id: String)
