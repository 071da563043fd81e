/*
 * Orders downloaded tracks newest first by comparing downloadedAt with the arguments swapped;
 * every element is cast to DownloadedTrack.
 */
package com.example.beatmonkey.crystal.data

class DownloadedTracksByDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as OfflineStorage.DownloadedTrack).downloadedAt,
        (a as OfflineStorage.DownloadedTrack).downloadedAt,
    )
}
