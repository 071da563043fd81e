/*
 * Renders the body of the share-options dialog for one set: an optional YouTube link, a
 * share-at-this-time button, a share-without-time button and a cancel button. The constructor
 * holds everything the buttons need, so Content reads no state of its own. Both share buttons
 * start shareSetAtTime or shareSetLive in the given coroutine scope and then close the dialog.
 * Because launch returns at once, the dialog closes while the share is still running.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.components.extractYouTubeVideoId
import com.example.beatmonkey.crystal.ui.theme.crystalCyan
import com.example.beatmonkey.crystal.ui.theme.glassWhiteSecondary
import com.example.beatmonkey.crystal.ui.theme.glassWhiteTertiary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * currentSecs and timeStr are read-only values fixed when the object is built, so a share made
 * through this instance always uses that moment, not a later playback position.
 */
class CrystalPlayerShareContent(
    private val currentSet: LivesetItem,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val viewModel: LivesetViewModel,
    private val currentSecs: Long,
    private val timeStr: String,
    private val showShareOptionsDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // When no video id comes back the whole "watch on YouTube" button is left out, and
            // only the share and cancel buttons are shown.
            val videoId = extractYouTubeVideoId(currentSet.youtubeUrl)
            if (videoId != null) {
                // Unlike the other buttons, this one leaves the dialog open after starting the
                // viewer.
                TextButton(
                    onClick = {
                        val watchUrl = "https://www.youtube.com/watch?v=$videoId"
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(watchUrl))
                        context.startActivity(intent)
                    }
                ) {
                    Text(
                        text = stringResource(R.string.watch_on_youtube),
                        style = MaterialTheme.typography.labelLarge,
                        color = Color.White
                    )
                }
            }

            // The work runs in coroutineScope, which this class does not own. If that scope is
            // cancelled, a share already in progress stops with it.
            Button(
                onClick = {
                    coroutineScope.launch {
                        shareWithTime(viewModel, currentSet, currentSecs, context, timeStr)
                    }
                    showShareOptionsDialog.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = crystalCyan,
                    contentColor = Color(0xFF0F172A)
                )
            ) {
                // timeStr fills the placeholder in the label. For example, 12:34 shows the exact
                // time that will be shared.
                Text(
                    text = stringResource(R.string.share_at_time_label, timeStr),
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // Works the same way as the timed share, closing the dialog right after the launch,
            // but passes no time.
            OutlinedButton(
                onClick = {
                    coroutineScope.launch {
                        shareWithoutTime(viewModel, currentSet, context)
                    }
                    showShareOptionsDialog.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                border = BorderStroke(1.dp, glassWhiteSecondary)
            ) {
                Text(
                    text = stringResource(R.string.share_without_time),
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // Cancel only changes the shared dialog flag; nothing is launched.
            TextButton(
                onClick = { showShareOptionsDialog.value = false },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                Text(
                    text = stringResource(R.string.cancel),
                    color = glassWhiteTertiary,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
