/*
 * Captures the generic type Set<String> so Gson can deserialize it.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.reflect.TypeToken

class RemoveFavoriteIdSetType : TypeToken<Set<String>>()
