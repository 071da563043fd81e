/*
 * Lets the user name an unidentified track on an album, either by recording ten seconds of
 * microphone audio and uploading it for recognition, or by typing an artist and title. The main
 * composable keeps a small state machine keyed on ResolverStep, and its value picks which block
 * renders below the fixed track header card. The helpers at the bottom never touch that state.
 * They report back through callbacks that the composable turns into step changes.
 * recordAndIdentify calls startRecording, waits ten seconds, then calls stopRecording and
 * identifyAudio, in that order. One MediaRecorder is shared through a MutableState that the
 * screen's dispose handler also releases.
 */
package com.example.beatmonkey.crystal.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.beatmonkey.crystal.data.BeatmonkeyApiClient
import com.example.beatmonkey.crystal.ui.theme.crystalCyan
import com.example.beatmonkey.crystal.ui.theme.glassWhiteMuted
import com.example.beatmonkey.crystal.ui.theme.glassWhiteSecondary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Log tag used by every Log call in this file, so the whole record-and-identify path can be
 * filtered together.
 */
private const val TAG = "IdTrackResolver"

/**
 * Accent colour shared by the header card border, the track-number label, the recording indicator
 * and both progress indicators.
 */
private val NeonPink = Color(0xFFFF1493)

/**
 * Always starts in INFO. The screen is left only through onDismiss (back arrow) or onResolved
 * (confirm button in SUCCESS). It never dismisses itself, so the caller decides what happens after
 * a track is resolved. albumId is forwarded to the identification upload. trackNumber, trackTitle,
 * trackArtist and trackTimestamp only feed the header card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdTrackResolverScreen(
    albumId: String,
    index: Int,
    trackNumber: Int,
    trackArtist: String,
    trackTitle: String,
    trackTimestamp: String,
    onDismiss: () -> Unit,
    onResolved: (artist: String, title: String) -> Unit
) {
    // Used both for the RECORD_AUDIO permission check and, inside the helpers, for the cache
    // directory and the MediaRecorder constructor.
    val context = LocalContext.current
    // The scope is tied to this composition. Leaving the screen cancels any running identify
    // coroutine, including its ten-second delay.
    val coroutineScope = rememberCoroutineScope()

    // State
    var step by remember { mutableStateOf(ResolverStep.INFO) }
    // Written by the flow callbacks. Only the PROCESSING block reads it, and that block falls back
    // to a default text while it is empty.
    var statusText by remember { mutableStateOf("") }
    // resultArtist and resultTitle are filled either by a successful audio result or by parsing
    // the manual input. SUCCESS both displays them and hands them to onResolved.
    var resultArtist by remember { mutableStateOf("") }
    var resultTitle by remember { mutableStateOf("") }
    // Set by a failed identification or a denied permission. The ERROR block shows a generic
    // default when it is empty.
    var errorText by remember { mutableStateOf("") }
    // Raw text of the manual field. It is parsed only when Done is pressed or the confirm button
    // is tapped.
    var manualInput by remember { mutableStateOf("") }
    // Set to true when recording begins, and back to false when processing starts or a result
    // arrives.
    var isRecording by remember { mutableStateOf(false) }
    var urlInput by remember { mutableStateOf("") }

    // Track recording
    val recorderRef = remember { mutableStateOf<MediaRecorder?>(null) }

    // Cleanup recording on dispose
    DisposableEffect(Unit) {
        // Runs once when the screen leaves composition, because the effect is keyed on Unit. If
        // the user backs out during the ten-second window, the recorder still held in recorderRef
        // is stopped and released here, so the microphone is not left open. Exceptions from stop()
        // are swallowed.
        onDispose {
            try {
                try { recorderRef.value?.stop() } catch (_: Exception) {}
                recorderRef.value?.release()
                recorderRef.value = null
            } catch (_: Exception) {}
        }
    }

    // Records a clip, sends it for identification and moves the UI through the steps
    fun startIdentifyFlow() {
        // Each call launches a fresh coroutine. The callbacks below write Compose state directly:
        // onRecordingStarted and onProcessingStarted run on the scope's own dispatcher, and
        // identifyAudio switches back to Dispatchers.Main before calling onResult.
        coroutineScope.launch {
            // recordAndIdentify calls onRecordingStarted, then onProcessingStarted, and finishes
            // with an onResult call. On any exception it skips straight to onResult with an error.
            recordAndIdentify(
                context = context,
                albumId = albumId,
                recorderRef = recorderRef,
                onRecordingStarted = {
                    isRecording = true
                    step = ResolverStep.RECORDING
                    statusText = "Opname gestart (10 seconden)..."
                },
                onProcessingStarted = {
                    isRecording = false
                    step = ResolverStep.PROCESSING
                    statusText = "Track herkennen..."
                },
                onResult = { artist, title, error ->
                    isRecording = false
                    if (error != null) {
                        // A non-null error always wins: the artist and title passed with it are
                        // empty strings and are ignored, and the screen moves to ERROR.
                        errorText = error
                        step = ResolverStep.ERROR
                    } else {
                        // Only reached when identifyAudio saw status "ok" with both artist and
                        // track present.
                        resultArtist = artist
                        resultTitle = title
                        step = ResolverStep.SUCCESS
                    }
                }
            )
        }
    }

    // Permission launcher
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Start identification flow
            startIdentifyFlow()
        } else {
            // A denied permission leads to the same ERROR screen as a failed lookup. From there
            // the user can retry, which returns to INFO and asks again, or switch to manual input.
            errorText = "Microfoon toestemming vereist voor audio herkenning"
            step = ResolverStep.ERROR
        }
    }

    // Main UI
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "ID Track Oplossen",
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = Color.White
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        // Back arrow. It calls onDismiss directly, with no cleanup of its own; an
                        // active recording is released by the dispose handler when the screen
                        // leaves composition.
                        Icon(Icons.Default.ArrowBack, "Terug", tint = glassWhiteSecondary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent
                )
            )
        },
        containerColor = Color(0xFF0C121E).copy(alpha = 0.98f)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header card comes first and stays visible in every step, so the user always sees
            // which track they are resolving.
            Spacer(Modifier.height(12.dp))

            // Current track info card
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
                border = BorderStroke(1.dp, NeonPink.copy(alpha = 0.4f))
            ) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // Shows the caller's trackNumber, the display number, not the zero-based index
                    // parameter.
                    Text(
                        text = "ID Track #$trackNumber",
                        style = MaterialTheme.typography.labelSmall,
                        color = NeonPink
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = trackTitle,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = Color.White
                    )
                    Text(
                        text = trackArtist,
                        style = MaterialTheme.typography.bodyMedium,
                        color = glassWhiteSecondary
                    )
                    // The timestamp row is dropped when the string is blank. For example, "" or "
                    // " hides it, while "41:20" renders as "@ 41:20".
                    if (trackTimestamp.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "@ $trackTimestamp",
                            style = MaterialTheme.typography.bodySmall,
                            color = crystalCyan
                        )
                    }
                }
            }

            // Everything after this spacer depends on step. Exactly one branch of the when renders
            // per recomposition.
            Spacer(Modifier.height(24.dp))

            // Step-specific content
            when (step) {
                // Starting step: two cards offering audio recognition or manual entry.
                ResolverStep.INFO -> {
                    Text(
                        text = "Kies een methode om deze track te identificeren:",
                        style = MaterialTheme.typography.bodyMedium,
                        color = glassWhiteSecondary,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(bottom = 20.dp)
                    )

                    // Audio identificatie button
                    ActionButton(
                        icon = "🎤",
                        title = "Audio herkennen",
                        subtitle = "Neem 10 seconden audio op en laat Shazam/AudD de track vinden",
                        onClick = {
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.RECORD_AUDIO
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                // The permission is already granted, so recording starts at once
                                // without showing the system dialog.
                                startIdentifyFlow()
                            } else {
                                // Asks for the microphone. The launcher callback above either
                                // starts the same flow or moves to ERROR.
                                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )

                    Spacer(Modifier.height(12.dp))

                    // Manual input button
                    ActionButton(
                        icon = "📋",
                        title = "Plak info",
                        subtitle = "Plak een set79 URL, Shazam link, of artiest - titel",
                        onClick = { step = ResolverStep.MANUAL_INPUT },
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Purely visual. The LinearProgressIndicator has no progress value, so it animates
                // indeterminately and does not track the ten seconds counted by recordAndIdentify.
                ResolverStep.RECORDING -> {
                    // Recording indicator
                    Box(
                        modifier = Modifier
                            .size(120.dp)
                            .clip(CircleShape)
                            .background(NeonPink.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("🎤", fontSize = 36.sp)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = "●",
                                color = NeonPink,
                                fontSize = 16.sp,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = "Opnemen... 10 seconden",
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = NeonPink
                    )
                    Text(
                        text = "Speel de track luid af voor het beste resultaat",
                        style = MaterialTheme.typography.bodySmall,
                        color = glassWhiteMuted,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(16.dp))
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth(0.7f)
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        color = NeonPink,
                        trackColor = Color.White.copy(alpha = 0.1f)
                    )
                }

                // Shown from the moment the recorder stops until identifyAudio reports back.
                ResolverStep.PROCESSING -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = NeonPink
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = statusText.ifEmpty { "Track herkennen..." },
                        style = MaterialTheme.typography.bodyMedium,
                        color = glassWhiteSecondary
                    )
                }

                // Reached from a successful audio lookup or from either manual-entry path. The
                // displayed values are whatever those paths stored.
                ResolverStep.SUCCESS -> {
                    Surface(
                        modifier = Modifier.size(72.dp),
                        shape = CircleShape,
                        color = Color(0xFF22C55E).copy(alpha = 0.2f)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = "Identified",
                                modifier = Modifier.size(40.dp),
                                tint = Color(0xFF22C55E)
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = "Track geïdentificeerd!",
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = Color(0xFF22C55E)
                    )
                    Spacer(Modifier.height(16.dp))

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                text = resultTitle,
                                style = MaterialTheme.typography.titleMedium.copy(
                                    fontWeight = FontWeight.Bold
                                ),
                                color = Color.White
                            )
                            Text(
                                text = resultArtist,
                                style = MaterialTheme.typography.bodyMedium,
                                color = glassWhiteSecondary
                            )
                        }
                    }

                    Spacer(Modifier.height(24.dp))

                    // Confirming hands the stored pair to the caller. The step is not changed
                    // here, so the screen stays on SUCCESS until the caller removes it.
                    Button(
                        onClick = {
                            onResolved(resultArtist, resultTitle)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF22C55E),
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            "✓ Gebruik deze track",
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }

                // Reached from a failed lookup, a recording exception, a too-short recording or a
                // denied permission.
                ResolverStep.ERROR -> {
                    Surface(
                        modifier = Modifier.size(72.dp),
                        shape = CircleShape,
                        color = Color(0xFFEF4444).copy(alpha = 0.2f)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Default.ErrorOutline,
                                contentDescription = "Failed",
                                modifier = Modifier.size(40.dp),
                                tint = Color(0xFFEF4444)
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Shows errorText as is. Every path into ERROR in this file sets a non-empty
                    // message, so the default is only a fallback.
                    Text(
                        text = errorText.ifEmpty { "Kon track niet herkennen" },
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFFEF4444),
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(20.dp))

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Retry goes back to INFO rather than restarting the recording. Tapping
                        // the audio card there runs the permission check again.
                        OutlinedButton(
                            onClick = { step = ResolverStep.INFO },
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, crystalCyan.copy(alpha = 0.6f)),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = crystalCyan
                            )
                        ) {
                            Text("🔄 Opnieuw proberen")
                        }
                        // Lets the user skip audio recognition after a failure and type the track
                        // instead.
                        Button(
                            onClick = { step = ResolverStep.MANUAL_INPUT },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = crystalCyan
                            )
                        ) {
                            Text("📋 Plak info")
                        }
                    }
                }

                // Free-text entry. Both the keyboard Done action and the button parse the text
                // into artist and title.
                ResolverStep.MANUAL_INPUT -> {
                    Text(
                        text = "Voer artiest en titel in:",
                        style = MaterialTheme.typography.bodyMedium,
                        color = glassWhiteSecondary,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    // Multi-line with at least two visible lines, so a long pasted string stays
                    // readable. The Done IME action is still offered.
                    OutlinedTextField(
                        value = manualInput,
                        onValueChange = { manualInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Artiest - Titel") },
                        placeholder = { Text("bijv. Daft Punk - One More Time") },
                        singleLine = false,
                        minLines = 2,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = crystalCyan,
                            unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
                            cursorColor = crystalCyan,
                            focusedLabelColor = crystalCyan
                        ),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                if (manualInput.contains(" - ")) {
                                    // Done only accepts text that contains " - " and does nothing
                                    // otherwise. The text is split at the first separator only
                                    // (limit 2). For example, "A - B - C" gives artist "A" and
                                    // title "B - C".
                                    val parts = manualInput.split(" - ", limit = 2)
                                    resultArtist = parts[0].trim()
                                    resultTitle = parts[1].trim()
                                    step = ResolverStep.SUCCESS
                                }
                            }
                        )
                    )

                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Plak een set79 URL, Shazam link, of simpelweg: artiest - titel",
                        style = MaterialTheme.typography.bodySmall,
                        color = glassWhiteMuted
                    )

                    Spacer(Modifier.height(20.dp))
                    // Enabled only while manualInput has a non-whitespace character. So after the
                    // trim in onClick the input is never empty, and the isNotEmpty branch
                    // effectively means "no separator found".
                    Button(
                        onClick = {
                            val input = manualInput.trim()
                            if (input.contains(" - ")) {
                                // The input is trimmed first and then split like the Done action.
                                // For example, "  Daft Punk - One More Time " gives artist "Daft
                                // Punk" and title "One More Time".
                                val parts = input.split(" - ", limit = 2)
                                resultArtist = parts[0].trim()
                                resultTitle = parts[1].trim()
                                step = ResolverStep.SUCCESS
                            } else if (input.isNotEmpty()) {
                                // Fallback: use the whole input as both artist and title
                                resultArtist = input
                                resultTitle = input
                                step = ResolverStep.SUCCESS
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = manualInput.isNotBlank(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = crystalCyan,
                            contentColor = Color(0xFF0F172A)
                        )
                    ) {
                        Text(
                            "Gebruik deze track",
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }

            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * A reusable tappable card that shows an emoji or text icon, a bold title, a muted subtitle and a
 * trailing search glyph. The whole card surface triggers onClick.
 */
@Composable
fun ActionButton(
    icon: String,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Passing onClick to Card makes the entire card the click target, with the card's own ripple,
    // so no separate clickable modifier is needed.
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF1E293B)
        ),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center
            ) {
                // icon is drawn as text, so any emoji string works without an image resource.
                Text(icon, fontSize = 22.sp)
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all remaining width, which keeps the search icon
            // pinned to the right edge even with long subtitles.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = glassWhiteMuted
                )
            }
            // Decorative only, hence the null contentDescription. The card's title carries the
            // meaning for accessibility.
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                tint = glassWhiteMuted,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

// ── Audio recording + identification logic ───────────────────────────────────

private suspend fun recordAndIdentify(
    context: Context,
    albumId: String,
    recorderRef: MutableState<MediaRecorder?>,
    onRecordingStarted: () -> Unit,
    onProcessingStarted: () -> Unit,
    onResult: (artist: String, title: String, error: String?) -> Unit
) {
    // Every failure is funnelled into a single onResult call with an error message. These include
    // recorder setup, the wait, stopping, and anything identifyAudio rethrows. The screen
    // therefore always leaves the RECORDING or PROCESSING step.
    var audioFilePath: String? = null
    try {
        // Start recording
        onRecordingStarted()
        // Switches to the IO dispatcher, prepares and starts the recorder, and returns the
        // absolute path of the output file. If setup fails, the exception is rethrown and lands in
        // the catch below before any waiting happens.
        audioFilePath = startRecording(context, recorderRef)

        // Wait 10 seconds
        delay(10_000)

        // Stop recording
        stopRecording(recorderRef)
        // Called only after stopRecording has returned. The file is finalised by then, so the
        // upload in identifyAudio reads a complete container.
        onProcessingStarted()

        // Send to backend
        identifyAudio(
            context = context,
            albumId = albumId,
            audioFilePath = audioFilePath,
            onResult = { artist, title, error -> onResult(artist, title, error) }
        )
    } catch (e: Exception) {
        // The full exception is logged here, while the user only sees its message.
        Log.e(TAG, "recordAndIdentify failed: ${e.message}", e)
        // Clean up on error
        try { stopRecording(recorderRef) } catch (_: Exception) {}
        // An exception without a message still produces a non-empty error, so the ERROR screen
        // never has to rely on its own default in this path.
        onResult("", "", e.message ?: "Fout tijdens audio opname")
    } finally {
        audioFilePath?.let { File(it).delete() }
    }
}

/**
 * Creates and starts a MediaRecorder on the IO dispatcher and publishes it into recorderRef. It
 * returns the path that identifyAudio later uploads.
 */
private suspend fun startRecording(
    context: Context,
    recorderRef: MutableState<MediaRecorder?>
): String {
    return withContext(Dispatchers.IO) {
        try {
            val cacheDir = context.cacheDir
            // The millisecond timestamp makes each attempt's file name distinct. For example, a
            // retry gets a new name instead of overwriting the previous recording.
            val audioFile = File(cacheDir, "id_track_recording_${System.currentTimeMillis()}.m4a")

            // The Context-taking MediaRecorder constructor requires API 31 or newer.
            val recorder = MediaRecorder(context)
            // The order follows MediaRecorder's state machine: source, then format, then encoder
            // and its parameters, then output file, prepare and start. Calling these out of order
            // makes MediaRecorder throw IllegalStateException.
            recorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // At 128000 bits per second, ten seconds of AAC come to about 160,000 bytes of
                // audio data. That is well above the 1000-byte minimum that identifyAudio checks.
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setOutputFile(audioFile.absolutePath)
                prepare()
                start()
            }

            // Published only after start() succeeded. A recorder that failed during setup is never
            // stored, so stopRecording and the dispose handler never see it.
            recorderRef.value = recorder
            Log.d(TAG, "Recording started: ${audioFile.absolutePath}")
            audioFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording: ${e.message}")
            // Rethrown so that recordAndIdentify's catch produces the user-facing error.
            throw e
        }
    }
}

/**
 * Stops and releases whatever recorder recorderRef holds. If it holds null, the call does nothing
 * except clear it again.
 */
private suspend fun stopRecording(recorderRef: MutableState<MediaRecorder?>) {
    withContext(Dispatchers.IO) {
        try {
            val recorder = recorderRef.value
            recorder?.apply {
                try {
                    stop()
                } finally {
                    release()
                }
            }
            // Cleared on both paths, including the catch below, so a later stop here or in the
            // dispose handler does not touch a released recorder.
            recorderRef.value = null
            Log.d(TAG, "Recording stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop recording: ${e.message}")
            recorderRef.value = null
            throw e
        }
    }
}

/**
 * Uploads the recorded file and translates the server reply, or any exception, into exactly one
 * onResult call. That call always runs on Dispatchers.Main, so the caller can write Compose state
 * from it.
 */
private suspend fun identifyAudio(
    context: Context,
    albumId: String,
    audioFilePath: String,
    onResult: (artist: String, title: String, error: String?) -> Unit
) {
    withContext(Dispatchers.IO) {
        try {
            val audioFile = File(audioFilePath)
            // A missing file, or one under 1000 bytes, is treated as a failed recording. It is
            // reported as an error without any network request.
            if (!audioFile.exists() || audioFile.length() < 1000) {
                withContext(Dispatchers.Main) {
                    onResult("", "", "Audio opname te kort - probeer opnieuw")
                }
                // Leaves only the IO block, which is the whole function body, so nothing after the
                // guard runs.
                return@withContext
            }

            // The whole file is read into memory; at the recorder settings above, about 160 KB for
            // ten seconds.
            val audioBytes = audioFile.readBytes()
            val requestBody = audioBytes.toRequestBody("audio/mp4".toMediaTypeOrNull())
            // Sent as a multipart form field named "audio" with the file name "recording.m4a" and
            // media type audio/mp4.
            val audioPart = MultipartBody.Part.createFormData(
                "audio",
                "recording.m4a",
                requestBody
            )

            val api = BeatmonkeyApiClient.discoveryApiService
            // albumId is sent with the audio so the lookup is tied to the album this track belongs
            // to.
            val response = api.identifyAudio(
                audioPart,
                albumId,
                0
            )

            withContext(Dispatchers.Main) {
                // Success requires all three: success set, a non-blank artist and a non-blank
                // title. For example, success with a blank title is treated as a failure, using
                // the server's error or the default text.
                if (response.success && response.artist.isNotBlank() && response.title.isNotBlank()) {
                    onResult(response.artist, response.title, null)
                } else {
                    onResult(
                        "",
                        "",
                        response.error ?: "Kon de track niet identificeren"
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception from reading the file, building the request or the call itself ends up
            // here.
            Log.e(TAG, "Identify audio failed: ${e.message}")
            withContext(Dispatchers.Main) {
                onResult(
                    "",
                    "",
                    when {
                        // The checks are case-sensitive substring matches on the exception
                        // message, tested in order. For example, "connect timed out" does not
                        // contain "timeout" but does contain "connect", so it shows the connection
                        // message.
                        e.message?.contains("timeout") == true ->
                            "Server timeout - probeer opnieuw"
                        e.message?.contains("connect") == true ->
                            "Kan geen verbinding maken met de server"
                        else -> "Fout bij herkennen: ${e.message}"
                    }
                )
            }
        }
    }
}
