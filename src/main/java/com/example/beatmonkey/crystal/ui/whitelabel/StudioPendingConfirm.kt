/*
 * Confirms a pending anonymous item for the signed-in owner. It reads the JWT from preferences and
 * checks it with CoreSessionManager before touching PendingDownloadStore.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.util.CoreSessionManager
import com.example.beatmonkey.crystal.util.PendingDownloadStore

/**
 * Handles the pending-anonymous-item confirm tap. Only when the stored
 * JWT is still valid and its owner id matches the current owner is the
 * item confirmed, the anonymous list refreshed and the selection cleared.
 */
internal suspend fun confirmPendingAnonymousDownload(
    prefsManager: PreferencesManager,
    context: Context,
    urlToConfirm: String,
    currentOwnerId: MutableState<String>,
    pendingAnonymousList: MutableState<List<PendingDownloadStore.PendingItem>>,
    selectedPendingUrl: MutableState<String?>,
) {
    val token = prefsManager.getJwtTokenAsync()
    val coreSessionManager = CoreSessionManager.getInstance(context)
    val actorId = coreSessionManager.extractOwnerIdFromJwt(token)
    // All three checks must pass. An expired token, a missing owner id or a mismatch with the
    // screen's current owner leaves the list and selection untouched.
    if (!coreSessionManager.isJwtExpired(token) &&
        !actorId.isNullOrBlank() &&
        actorId == currentOwnerId.value
    ) {
        val store = PendingDownloadStore.getInstance(context)
        store.confirmAnonymous(context, urlToConfirm, actorId)
        // Reloading the whole list, rather than removing one entry, keeps it equal to the store's
        // items that have a blank owner id.
        pendingAnonymousList.value = store
            .getAllPending().filter { it.ownerId.isBlank() }
        selectedPendingUrl.value = null
    }
}
