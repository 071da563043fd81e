/*
 * Captures the generic type List<DownloadedTrack> so Gson can deserialize it.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.reflect.TypeToken

class DownloadedTracksListType : TypeToken<List<OfflineStorage.DownloadedTrack>>()
