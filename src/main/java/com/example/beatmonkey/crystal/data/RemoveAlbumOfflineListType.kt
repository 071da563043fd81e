/*
 * Captures the generic type List<AlbumWithSongs> so Gson can deserialize it.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.reflect.TypeToken

class RemoveAlbumOfflineListType : TypeToken<List<OfflineStorage.AlbumWithSongs>>()
