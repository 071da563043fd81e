/*
 * Shows a long toast telling the user that sharing failed and to check their access and
 * connection.
 */
package com.example.beatmonkey.crystal.ui.components

import android.content.Context
import android.widget.Toast

internal fun showShareFailedToast(context: Context) {
    Toast.makeText(
        context,
        "Delen mislukt. Controleer je toegang en verbinding.",
        Toast.LENGTH_LONG
    ).show()
}
