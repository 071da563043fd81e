/*
 * Pairs whether a metadata update is accepted with whether it matches active.
 */
package com.example.beatmonkey.crystal

data class TracklistMetadataUpdateDecision(val accept: Boolean, val matchesActive: Boolean)
