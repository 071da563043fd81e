/*
 * Holds an app update's version, APK download URL and release notes.
 */
package com.example.beatmonkey.crystal.data

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val whatsNew: String
)
