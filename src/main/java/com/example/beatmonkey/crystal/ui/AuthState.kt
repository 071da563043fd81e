/*
 * Models login progress as three fixed states, plus an error state that carries a message.
 */
package com.example.beatmonkey.crystal.ui

sealed class AuthState {
    object LoggedOut : AuthState()
    object Authenticating : AuthState()
    object LoggedIn : AuthState()
    data class AuthError(val message: String) : AuthState()
}
