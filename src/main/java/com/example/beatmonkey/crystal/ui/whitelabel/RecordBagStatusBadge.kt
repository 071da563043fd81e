/*
 * Gives each record-bag status badge its label string; the SAVING label ends in an ellipsis.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

enum class RecordBagStatusBadge(val label: String) {
    PLAYING("PLAYING"),
    OFFLINE("OFFLINE"),
    SAVING("SAVING…"),
    RETRY("RETRY"),
}
