package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffectResult, die nichts tut. */
private class MainScreenEmptyDisposable : DisposableEffectResult { override fun dispose() {} }
