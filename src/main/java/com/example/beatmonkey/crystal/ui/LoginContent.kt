/*
 * Renders the login screen from the current auth state and forwards password or Google sign-in
 * requests to the view model.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.beatmonkey.crystal.data.NavidromeClient

internal class LoginContent(
    private val viewModel: LivesetViewModel,
    private val context: android.content.Context,
    private val authState: androidx.compose.runtime.State<AuthState>
) {
    @Composable
    operator fun invoke() {
        // errorMessage is set only for an auth error, and isLoading is true only while
        // authenticating.
        val errorMessage = (authState.value as? AuthState.AuthError)?.message
        val isLoading = authState.value is AuthState.Authenticating
        // The lambda is remembered per viewModel. The server URL is read at each login, so a saved
        // change applies, and an empty URL falls back to a fixed default address.
        val onLogin = remember(viewModel) {
            { user: String, pass: String ->
                val urlToUse = NavidromeClient.preferencesManager.serverUrl.ifEmpty { "https://media-server.example" }
                viewModel.login(urlToUse, user, pass)
            }
        }
        val onGoogleLogin = remember(viewModel, context) {
            { viewModel.loginWithGoogle(context) }
        }
        LoginScreen(
            errorMessage = errorMessage,
            isLoading = isLoading,
            onLogin = onLogin,
            onGoogleLogin = onGoogleLogin
        )
    }
}
