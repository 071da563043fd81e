/*
 * Suspendable predicate over AuthState that returns true only when the state is
 * AuthState.LoggedIn.
 */
package com.example.beatmonkey.crystal.ui

/** Prädikat für openSharedRecording: true, sobald der Zustand LoggedIn ist. */
internal class OpenSharedRecordingLoggedIn : suspend (AuthState) -> Boolean {
    override suspend fun invoke(it: AuthState): Boolean = it is AuthState.LoggedIn
}
