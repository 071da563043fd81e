/*
 * Forwards the success flag unchanged to onResult; nothing here suspends.
 */
package com.example.beatmonkey.crystal.ui

internal suspend fun notifyUploadResult(onResult: (Boolean) -> Unit, success: Boolean) {
    onResult(success)
}
