/*
 * Captures the generic type List<CachedTracklist> so Gson can deserialize it.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.reflect.TypeToken

class SaveTracklistCacheListType : TypeToken<List<OfflineStorage.CachedTracklist>>()
