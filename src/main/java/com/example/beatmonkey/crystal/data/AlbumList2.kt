/*
 * Wraps a non-null list of Album values under the field name album.
 */
package com.example.beatmonkey.crystal.data

data class AlbumList2(val album: List<Album>)
