/*
 * Carries the generic Set<String> type so Gson can deserialize string sets.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.reflect.TypeToken

internal class FavoriteIdsTypeToken : TypeToken<Set<String>>()
