/*
 * Suspendable predicate over AuthState that returns true exactly when it is LoggedIn.
 */
package com.example.beatmonkey.crystal.ui

/** Prädikat für openSharedSet: true, sobald der Zustand LoggedIn ist. */
internal class OpenSharedSetLoggedIn : suspend (AuthState) -> Boolean {
    override suspend fun invoke(it: AuthState): Boolean = it is AuthState.LoggedIn
}
