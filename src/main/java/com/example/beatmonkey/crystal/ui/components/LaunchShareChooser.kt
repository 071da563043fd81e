/*
 * Wraps the text in a plain-text ACTION_SEND intent and shows it through the system chooser.
 * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
 */
package com.example.beatmonkey.crystal.ui.components

import android.content.Context
import android.content.Intent

internal fun launchShareChooser(context: Context, chooserTitle: String, text: String) {
    val sendIntent: Intent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        // Inhoud instellen
        putExtra(Intent.EXTRA_TITLE, chooserTitle)
        putExtra(Intent.EXTRA_TEXT, text)
    }

    val shareIntent = Intent.createChooser(sendIntent, chooserTitle)

    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    context.startActivity(shareIntent)
}
