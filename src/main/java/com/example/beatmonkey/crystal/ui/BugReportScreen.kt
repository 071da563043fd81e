/*
 * Lets the user write a bug report and send it, together with the latest screen captures, a debug
 * log and a diagnostics snapshot, to a backend call. On entry the screen reads the screen
 * recording (as Base64) and the screenshot list once and pauses the recorder until it leaves
 * composition. The description field, the send button and the status line share three pieces of
 * state, so a send disables the button, runs the network call in a coroutine and then writes the
 * result or error back into the status line.
 */
package com.example.beatmonkey.crystal.ui

import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.data.ScreenrecordBuffer
import com.example.beatmonkey.crystal.data.ScreenshotBuffer
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.Sanitizer

import kotlinx.coroutines.launch

/**
 * Full-screen composable; onBack is called only from the header's back arrow, so the caller owns
 * the navigation.
 */
@Composable
fun BugReportScreen(onBack: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    // This scope is tied to the screen's place in composition, so a send still in flight is
    // cancelled when the screen is left.
    val scope = rememberCoroutineScope()
    // The status line starts empty and stays hidden until a send sets it.
    var userDescription by remember { mutableStateOf("") }
    var statusMessage by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }

    // Encoded once when the screen first composes and reused on recomposition, so the preview hint
    // and the uploaded data are the same string. The encoding runs during composition, before the
    // pausing effect below is applied.
    val screenrecordBase64 = remember { ScreenrecordBuffer.encodeToBase64() }
    // Read once per visit; recompositions keep the list read at first composition instead of
    // reading the buffer again.
    val screenshots = remember { ScreenshotBuffer.screenshots }

    // Pauzeer de recorder zolang dit scherm open is; hervat bij verlaten van deze composable.
    androidx.compose.runtime.DisposableEffect(Unit) {
        ScreenrecordBuffer.setPaused(true)
        onDispose { ScreenrecordBuffer.setPaused(false) }
    }

    // The header is passed as the top bar, and innerPadding keeps the scrolling body below it.
    Scaffold(
        // Eigen header in het paper-palet.
        topBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.paper)
                    .statusBarsPadding(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // WL.touchMin sizes the back button to the theme's minimum touch target, not
                    // the icon size.
                    IconButton(onClick = onBack, modifier = Modifier.size(WL.touchMin)) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Terug",
                            tint = colors.ink,
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    Column {
                        Text(
                            text = "STUDIO · FEEDBACK",
                            style = WLType.kicker,
                            color = colors.pinkText,
                        )
                        Text(
                            text = "BUG MELDEN",
                            style = WLType.sectionHeader.copy(fontSize = 19.sp),
                            color = colors.ink,
                        )
                    }
                }
                androidx.compose.material3.HorizontalDivider(
                    color = colors.chipBorder.copy(alpha = 0.2f),
                )
            }
        },
        containerColor = colors.paper,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = WL.screenPadding, vertical = 16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // An empty string means there is no recording, and the hint is shown only when there
            // is one.
            if (screenrecordBase64.isNotEmpty()) {
                Text(
                    text = "Screenrecord (30 sec) wordt meegestuurd",
                    color = colors.blue,
                    style = WLType.small,
                )
                Spacer(Modifier.height(14.dp))
            }

            // Thumbnails are a fallback: they appear only when there is no recording.
            if (screenshots.isNotEmpty() && screenrecordBase64.isEmpty()) {
                Text(
                    text = "LAATSTE ${screenshots.size} SCHERMEN",
                    color = colors.ink3,
                    style = WLType.kicker,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Shows at most the last three entries, labelled by their position in that
                    // slice; with five buffered, entries 3 to 5 appear as Scherm 1 to 3.
                    screenshots.takeLast(3).forEachIndexed { i, b64 ->
                        val bmp = remember(b64) {
                            // Invalid Base64 makes decode throw, which is caught here; bytes that
                            // are not an image make decodeByteArray return null. Either way the
                            // thumbnail is skipped rather than crashing the screen.
                            try {
                                val bytes = Base64.decode(b64, Base64.NO_WRAP)
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            } catch (_: Exception) { null }
                        }
                        // A skipped thumbnail takes no room, because the remaining images share
                        // the row width through weight.
                        if (bmp != null) {
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = "Scherm ${i + 1}",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .height(120.dp)
                                    .weight(1f)
                                    .clip(RoundedCornerShape(8.dp)),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            androidx.compose.material3.Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = colors.card,
                border = androidx.compose.foundation.BorderStroke(1.2.dp, colors.chipBorder),
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(
                        text = "Beschrijf het probleem",
                        style = WLType.bodyBold,
                        color = colors.ink,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The field only holds raw text; length limiting and sanitizing happen when
                    // the request is built.
                    OutlinedTextField(
                        value = userDescription,
                        onValueChange = { userDescription = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(150.dp),
                        placeholder = {
                            Text(
                                "Wat ging er mis? Welk scherm?",
                                style = WLType.body,
                                color = colors.ink3,
                            )
                        },
                        maxLines = 8,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = colors.ink,
                            unfocusedTextColor = colors.ink,
                            focusedContainerColor = colors.paper2.copy(alpha = 0.55f),
                            unfocusedContainerColor = colors.paper2.copy(alpha = 0.35f),
                            cursorColor = colors.ink,
                            focusedBorderColor = colors.ink,
                            unfocusedBorderColor = colors.chipBorder.copy(alpha = 0.45f),
                        ),
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            // Built from the same Build fields as device_info in the request, so what the user
            // sees matches what is sent.
            Text(
                text = "Apparaat: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE}",
                color = colors.ink2,
                style = WLType.small,
            )
            Text(
                text = "App versie: v1.0.117 (Build 110)",
                color = colors.ink2,
                style = WLType.small,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Diagnostische data & debug log worden automatisch meegestuurd",
                color = colors.ink3,
                style = WLType.small,
            )

            Spacer(Modifier.height(20.dp))
            // isSending is set before the coroutine starts, so the button is disabled at once and
            // a second tap cannot start a duplicate send.
            Button(
                onClick = {
                    isSending = true
                    statusMessage = "Verzenden..."
                    scope.launch {
                        // Any exception from reading the log, building the request or the network
                        // call ends up in the catch below, so the status line always gets a
                        // result.
                        try {
                            val log = DebugLogger.logAsText
                            val diag = DiagnosticsStore.snapshotJson
                            // The last three screenshots go in fixed slots, and missing ones
                            // become empty strings. With two screenshots, screenshot3 is sent as
                            // "". The log keeps at most its first 2000 characters, and the
                            // description is passed through Sanitizer with a limit of 2000.
                            val request = BugReportRequest(
                                app_version = "v1.0.117",
                                device_info = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE}",
                                screenshot_base64 = screenshots.takeLast(3).getOrElse(0) { "" },
                                screenshot2_base64 = screenshots.takeLast(3).getOrElse(1) { "" },
                                screenshot3_base64 = screenshots.takeLast(3).getOrElse(2) { "" },
                                screenrecord_base64 = screenrecordBase64,
                                coil_cache = "Coil Cache: active",
                                recent_api_calls = log.take(2000),
                                user_description = Sanitizer.sanitize(userDescription, 2000),
                                diagnostics_json = diag,
                            )
                            // Suspends until the server answers; report_id from the response is
                            // the only field this screen uses.
                            val response = RetrofitClient.discoveryApiService.sendBugReport(request)
                            // The report ID is shown so the user can refer to the report later.
                            statusMessage = "Rapport verzonden (ID: ${response.report_id})"
                        } catch (e: Exception) {
                            // The exception message goes through Sanitizer before it is shown, and
                            // a null message is passed as is.
                            statusMessage = "Fout: ${Sanitizer.sanitize(e.message)}"
                        }
                        // Runs after both success and failure, so the button is enabled again for
                        // a retry.
                        isSending = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !isSending,
                shape = RoundedCornerShape(24.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = colors.ink,
                    contentColor = colors.onInk,
                    disabledContainerColor = colors.paper2,
                    disabledContentColor = colors.ink3,
                ),
            ) {
                // The label follows isSending, so it changes in the same recomposition that
                // disables the button.
                Text(
                    if (isSending) "Bezig..." else "Verstuur Bug Rapport",
                    style = WLType.bodyBold,
                )
            }

            // isNotBlank keeps the spacer and text out of the layout until there is a message.
            if (statusMessage.isNotBlank()) {
                Spacer(Modifier.height(14.dp))
                Text(statusMessage, color = colors.ink, style = WLType.body)
            }
        }
    }
}
