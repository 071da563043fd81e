/*
 * Five fixed trigger constants, whose declaration order sets their ordinals from 0 to 4.
 */
package com.example.beatmonkey.crystal.data

enum class AutoDownloadTrigger {
    LOCAL_RESTORE,
    STARRED_SYNC,
    NEW_FAVORITE,
    WIFI_AVAILABLE,
    TOGGLE_ENABLED,
}
