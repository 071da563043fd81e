/*
 * Describes one notification. Unless the caller passes them, each new instance gets a fresh random
 * UUID string as its id and the creation time in epoch milliseconds, and it starts unread.
 */
package com.example.beatmonkey.crystal.data

import java.util.UUID

/**
 * Model class for storing notification data
 */
data class NotificationItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val type: String = TYPE_GENERAL, // For categorizing notifications
    val apkUrl: String? = null,     // Optional APK download URL for updates
    val versionName: String? = null, // Optional version name for updates
    val versionCode: Int? = null     // Optional version code for updates
) {
    /**
     * Category strings meant for type. Since type is a plain String, any other value is still
     * accepted.
     */
    companion object {
        const val TYPE_GENERAL = "general"
        const val TYPE_APP_UPDATE = "app_update"
        const val TYPE_APP_UPDATE_READY = "app_update_ready"
        const val TYPE_YOUTUBE_DOWNLOAD_STARTED = "youtube_download_started"
        const val TYPE_YOUTUBE_DOWNLOAD_COMPLETE = "youtube_download_complete"
    }
}
