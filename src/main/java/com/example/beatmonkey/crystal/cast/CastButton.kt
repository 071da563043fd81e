/*
 * Shows the Cast route picker as a Compose element only once the shared CastContext has been
 * obtained without throwing. A one-time effect flips a remembered flag, which triggers
 * recomposition and lets the AndroidView factory build the button. Every step that touches Cast
 * classes catches Throwable and logs only the exception's class name, so failures never reach the
 * composable's caller.
 */
package com.example.beatmonkey.crystal.cast

import android.content.Context
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext

private const val TAG = "CastButton"

/**
 * Compose-Wrapper für [MediaRouteButton] (Cast-Picker-Chip).
 *
 * Verhindert Crash, wenn Google Cast nicht verfügbar ist:
 *
 * 1. Shared [CastContext] wird vor dem View-Erzeugen geprüft; jeder Fehler dabei gilt als
 *    "Cast nicht verfügbar".
 * 2. [MediaRouteButton] wird mit [androidx.mediarouter.R.style.Theme_MediaRouter] erzeugt;
 *    schlägt das fehl, wird eine leere [View] eingesetzt.
 * 3. [CastButtonFactory.setUpMediaRouteButton] nur bei verfügbarem Cast; Fehlschläge werden
 *    geloggt, der Button bleibt als Fallback sichtbar.
 *
 * Ist Cast nicht verfügbar, wird der Button komplett ausgeblendet.
 */
@Composable
fun CastButton(
    context: Context,
    modifier: Modifier = Modifier,
    onCreated: (MediaRouteButton) -> Unit = {}
) {
    // Starts false, so the first composition emits nothing; the button appears only after the
    // effect below sets it to true.
    var castAvailable by remember { mutableStateOf(false) }
    // Keyed on Unit, so the check runs once per entry into composition; a later change of the
    // context parameter does not repeat it.
    LaunchedEffect(Unit) {
        castAvailable =
            try {
                // The returned instance is discarded; only whether this call throws decides
                // availability.
                CastContext.getSharedInstance(context)
                true
            } catch (t: Throwable) {
                Log.w(TAG, "Cast not available (${t.javaClass.simpleName})")
                false
            }
    }
    // Returning before AndroidView emits no node, so the modifier takes no space while Cast is
    // unavailable.
    if (!castAvailable) return
    AndroidView(
        factory = { ctx ->
            try {
                val themedCtx = ContextThemeWrapper(ctx, androidx.mediarouter.R.style.Theme_MediaRouter)
                val btn = MediaRouteButton(themedCtx)
                try {
                    // Setup receives the unthemed ctx while the button uses the themed one;
                    // onCreated runs only if setup did not throw, yet the button is returned
                    // either way.
                    CastButtonFactory.setUpMediaRouteButton(ctx, btn)
                    onCreated(btn)
                } catch (t: Throwable) {
                    Log.w(TAG, "CastButtonFactory setup failed (${t.javaClass.simpleName})")
                }
                btn
            } catch (t: Throwable) {
                Log.w(TAG, "MediaRouteButton creation failed (${t.javaClass.simpleName})")
                // A plain View keeps the factory from throwing and still receives the modifier.
                View(ctx)
            }
        },
        modifier = modifier
    )
}
