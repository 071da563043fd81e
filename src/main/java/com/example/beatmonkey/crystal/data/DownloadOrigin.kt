/*
 * Tags a download with one of two origins, manual or automatic.
 */
package com.example.beatmonkey.crystal.data

enum class DownloadOrigin {
    MANUAL,
    AUTOMATIC
}
