package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.TracklistResponse
import com.google.gson.Gson

/**
 * Hilfsfunktion für sicheres JSON-Serialisieren.
 */
internal fun tracklistJson(gson: Gson, currentTracklist: TracklistResponse) =
    try { gson.toJson(currentTracklist) } catch (e: Exception) { "" }
