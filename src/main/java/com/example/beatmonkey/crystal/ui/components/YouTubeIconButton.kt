/*
 * Opens a YouTube link in whatever app handles it, or falls back to a YouTube search when there is
 * no link. Both button overloads read the current context and call openYouTubeUrl on click. One
 * takes a LivesetItem and uses its fields; the other takes the link, artist name and title
 * directly.
 */
package com.example.beatmonkey.crystal.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.data.LivesetItem

@Composable
fun YouTubeIconButton(
    set: LivesetItem,
    modifier: Modifier = Modifier,
    size: androidx.compose.ui.unit.Dp = 32.dp,
) {
    val context = LocalContext.current
    IconButton(
        onClick = { openYouTubeUrl(context, set.youtubeUrl, set.djName, set.title) },
        modifier = modifier.size(size),
        content = { Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "YouTube") }
    )
}

/** Opent YouTube-URL of zoekquery. */
fun openYouTubeUrl(context: Context, youtubeUrl: String?, djName: String = "", title: String = "") {
    // A null, empty or blank link triggers the search. With djName "A" and title "B" the query is
    // "A B liveset", URL-encoded; with both empty, the trim leaves just "liveset".
    val url = if (!youtubeUrl.isNullOrBlank()) {
        youtubeUrl
    } else {
        "https://www.youtube.com/results?search_query=${Uri.encode("$djName $title liveset".trim())}"
    }
    // startActivity throws if no installed app can handle the view intent. The exception is only
    // printed, so the tap then has no visible effect.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

@Composable
fun YouTubeIconButton(
    youtubeUrl: String?,
    djName: String = "",
    title: String = "",
    modifier: Modifier = Modifier,
    size: androidx.compose.ui.unit.Dp = 32.dp
) {
    val context = LocalContext.current
    IconButton(
        onClick = { openYouTubeUrl(context, youtubeUrl, djName, title) },
        modifier = modifier.size(size),
        content = { Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "YouTube") }
    )
}

/** Opens a Spotify link (track or album) in the Spotify app or the browser. */
@Composable
fun SpotifyIconButton(spotifyUrl: String, modifier: Modifier = Modifier, size: androidx.compose.ui.unit.Dp = 32.dp) {
    val context = LocalContext.current
    IconButton(
        onClick = {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(spotifyUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {
            }
        },
        modifier = modifier.size(size),
        content = { Icon(androidx.compose.ui.res.painterResource(com.example.beatmonkey.crystal.R.drawable.ic_spotify_search), contentDescription = "Spotify") },
    )
}
