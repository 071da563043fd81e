/*
 * Holds a nullable list of ArtistIndex groups, so null stays distinct from empty.
 */
package com.example.beatmonkey.crystal.data

data class ArtistsWrapper(val index: List<ArtistIndex>?)
