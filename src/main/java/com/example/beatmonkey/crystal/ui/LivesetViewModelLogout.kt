/*
 * Clears stored credentials for the given logout generation; other failures are only logged, and
 * cancellation is rethrown so coroutine cancellation still propagates.
 */
package com.example.beatmonkey.crystal.ui

import android.util.Log
import com.example.beatmonkey.crystal.data.NavidromeClient
import java.util.concurrent.CancellationException

internal suspend fun invalidateRemoteSession(logoutGeneration: Long) {
    try {
        NavidromeClient.preferencesManager.clearCredentials(logoutGeneration)
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        Log.w("LivesetViewModel", "logout clearCredentials failed: ${e.message}")
    }
}
