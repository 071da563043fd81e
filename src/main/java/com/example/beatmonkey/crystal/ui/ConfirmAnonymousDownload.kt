/*
 * Confirms a pending anonymous download for the signed-in owner, then refreshes the related UI
 * state. The stored JWT supplies both the owner id and the expiry check. Only an unexpired token
 * whose owner equals currentOwnerId.value confirms the URL. After that, the list is reloaded and
 * the selection is cleared.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.util.CoreSessionManager
import com.example.beatmonkey.crystal.util.PendingDownloadStore

private suspend fun confirmAnonymousDownload(
    context: Context,
    urlToConfirm: String,
    currentOwnerId: MutableState<String>,
    pendingAnonymousList: MutableState<List<PendingDownloadStore.PendingItem>>,
    selectedPendingUrl: MutableState<String?>
) {
    val prefs = PreferencesManager(context)
    val jwtToken = prefs.getJwtTokenAsync()
    val cm = CoreSessionManager.getInstance(context)
    val tokenOwnerId = cm.extractOwnerIdFromJwt(jwtToken)
    val sessionValid = !cm.isJwtExpired(jwtToken)
    if (sessionValid && !tokenOwnerId.isNullOrBlank()) {
        if (tokenOwnerId == currentOwnerId.value) {
            val ds = PendingDownloadStore.getInstance(context)
            ds.confirmAnonymous(context, urlToConfirm, tokenOwnerId)
            // Re-reads the store rather than editing the list in place, keeping only items whose
            // ownerId is blank.
            pendingAnonymousList.value = ds.getAllPending().filter { it.ownerId.isBlank() }
            selectedPendingUrl.value = null
        }
    }
}
