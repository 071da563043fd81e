/*
 * Moves RemoteMediaClient status callbacks onto the main thread and lets them through only when
 * the client they came from is still the attached one and still the current session's client when
 * the posted work runs, so a stale client never reaches the observer. It also decides whether the
 * CastPlayer may be rebuilt: never while a session exists.
 */
package com.example.beatmonkey.crystal.cast

class CastRemoteDispatchGate<C : Any>(
    private val postToMain: (Runnable) -> Unit,
    private val currentClient: () -> C?,
) {
    @Volatile private var attachedClient: C? = null

    fun attachClient(client: C) {
        attachedClient = client
    }

    fun detachClient() {
        attachedClient = null
    }

    fun canReplaceCastPlayer(hasActiveSession: Boolean): Boolean = !hasActiveSession

    fun schedulePostStatusEvaluation(client: C, onChecked: (C) -> Unit) {
        postToMain(Runnable {
            if (client === attachedClient && client === currentClient()) onChecked(client)
        })
    }
}
