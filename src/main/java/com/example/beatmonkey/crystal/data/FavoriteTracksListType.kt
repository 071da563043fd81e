/*
 * Captures the generic type List<LivesetItem> so Gson can deserialize it.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.reflect.TypeToken

class FavoriteTracksListType : TypeToken<List<LivesetItem>>()
