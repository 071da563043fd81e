/*
 * Wraps one track row as a no-argument click callback that passes the row's artist and title to
 * the shared search launcher.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context

/**
 * Открыть поиск трека в Spotify через общий лаунчер (`launchSpotifyTrackSearch`).
 */
internal class OpenTrackSearchAction(
    private val context: Context,
    private val row: SetTrackRowModel,
) : () -> Unit {
    override fun invoke() {
        launchSpotifyTrackSearch(context, row.artist, row.title)
    }
}
