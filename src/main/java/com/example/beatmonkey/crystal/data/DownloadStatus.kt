/*
 * Tracks a download's state: absent, in progress, finished or failed.
 */
package com.example.beatmonkey.crystal.data

enum class DownloadStatus {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
    ERROR;

    companion object {
        /** The name some screens use for [ERROR]. */
        val FAILED: DownloadStatus get() = ERROR
    }
}
