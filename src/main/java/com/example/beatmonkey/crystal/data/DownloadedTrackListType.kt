/*
 * Carries the generic DownloadedTrack list type for Gson deserialization.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.reflect.TypeToken

internal class DownloadedTrackListType : TypeToken<List<OfflineStorage.DownloadedTrack>>()
