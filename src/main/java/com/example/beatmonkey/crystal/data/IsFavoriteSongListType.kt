/*
 * Captures the generic type List<Song> so Gson can deserialize it.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.reflect.TypeToken

class IsFavoriteSongListType : TypeToken<List<Song>>()
