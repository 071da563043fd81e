/*
 * The screens of the legacy Crystal shell (dark glass look, Studio toggle) in their plain form:
 * login, splash, Discover, Library, Settings, the notification sheet and the rows they share. Each takes the parameters its caller in MainScreen passes.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.NotificationManager
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.Neutral800
import com.example.beatmonkey.crystal.ui.theme.crystalCyan
import com.example.beatmonkey.crystal.ui.theme.crystalPink
import com.example.beatmonkey.crystal.ui.theme.glassWhiteMuted
import com.example.beatmonkey.crystal.ui.theme.glassWhitePrimary
import com.example.beatmonkey.crystal.ui.theme.glassWhiteSecondary
import kotlinx.coroutines.launch

private val LegacyBackground = Color(0xFF0B0B10)

@Composable
fun LoginScreen(
    errorMessage: String?,
    isLoading: Boolean,
    onLogin: (String, String) -> Unit,
    onGoogleLogin: () -> Unit,
) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().background(LegacyBackground).statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("BEATMONKEY", color = glassWhitePrimary, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = username, onValueChange = { username = it }, singleLine = true,
            label = { Text("Gebruikersnaam") }, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password, onValueChange = { password = it }, singleLine = true,
            label = { Text("Wachtwoord") }, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        if (!errorMessage.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(errorMessage, color = crystalPink, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(20.dp))
        if (isLoading) {
            CircularProgressIndicator(color = crystalCyan)
        } else {
            Button(
                onClick = { onLogin(username.trim(), password) },
                enabled = username.isNotBlank() && password.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = crystalCyan, contentColor = Color.Black),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Inloggen") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onGoogleLogin, modifier = Modifier.fillMaxWidth()) {
                Text("Inloggen met Google", color = glassWhitePrimary)
            }
        }
    }
}

/** Needle drop onto a spinning record, wordmark and stamp; advances after [WhiteLabelSplashSpec.AUTO_ADVANCE_MS]. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val dropProgress = remember { Animatable(0f) }
    val tonearmAngle = remember { Animatable(WhiteLabelSplashSpec.TONEARM_START_DEG) }
    val wordmarkAlpha = remember { Animatable(0f) }
    val stampAlpha = remember { Animatable(0f) }
    val stampScale = remember { Animatable(0.6f) }
    val spin = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        launch { animateDropProgress(dropProgress) }
        launch { animateTonearm(tonearmAngle) }
        launch { animateWordmarkAlpha(wordmarkAlpha) }
        launch { runStampSequence(stampAlpha, stampScale) }
        launch {
            spin.animateTo(
                360f * WhiteLabelSplashSpec.AUTO_ADVANCE_MS / WhiteLabelSplashSpec.SPIN_CYCLE_MS,
                tween(WhiteLabelSplashSpec.AUTO_ADVANCE_MS.toInt(), easing = LinearEasing),
            )
        }
        kotlinx.coroutines.delay(WhiteLabelSplashSpec.AUTO_ADVANCE_MS)
        onFinished()
    }
    val colors = LocalWhiteLabelColors.current
    Box(
        modifier = Modifier.fillMaxSize().background(colors.paper).clickable(onClick = onFinished),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Canvas(modifier = Modifier.size(220.dp)) {
                val r = size.minDimension / 2f * dropProgress.value
                drawCircle(colors.pink.copy(alpha = WhiteLabelSplashSpec.GLOW_ALPHA), radius = r * 1.08f)
                drawCircle(Color(0xFF111111), radius = r)
                rotate(spin.value) {
                    drawCircle(colors.pink, radius = r * WhiteLabelSplashSpec.LABEL_DIAMETER_RATIO / 2f)
                    drawLine(Color.White, center, Offset(center.x, center.y - r * 0.25f), strokeWidth = 4f)
                }
                rotate(tonearmAngle.value, pivot = Offset(size.width, 0f)) {
                    drawLine(Color(0xFFBBBBBB), Offset(size.width, 0f), Offset(size.width * 0.6f, size.height * 0.55f), strokeWidth = 8f)
                }
            }
            Spacer(Modifier.height(24.dp))
            Text("BEATMONKEY", color = colors.ink.copy(alpha = wordmarkAlpha.value), fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(
                "SINCE 2024", color = colors.pinkText.copy(alpha = stampAlpha.value), fontSize = 12.sp,
                modifier = Modifier.rotate(-6f * stampScale.value),
            )
        }
    }
}

@Composable
fun CrystalDiscoverScreen(
    viewModel: LivesetViewModel,
    onDjClick: (String) -> Unit,
    onPlaySet: (LivesetItem) -> Unit,
    onTogglePlayPause: () -> Unit,
    nestedScrollConnection: NestedScrollConnection,
) {
    val djs by viewModel.discoverDJs.collectAsState()
    val albums by viewModel.discoverAlbums.collectAsState()
    val currentPlayingSet by viewModel.currentPlayingSet.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(LegacyBackground).nestedScroll(nestedScrollConnection),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 48.dp, bottom = 180.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { LegacyHeader("Ontdek") }
        if (albums.isNotEmpty()) item { LegacySectionLabel("Nieuwe sets") }
        items(albums, key = { "album-" + it.id }) { album ->
            val playing = currentPlayingSet?.id == album.id
            LegacyRow(
                title = album.title ?: album.name,
                subtitle = album.artist.orEmpty(),
                playing = playing && isPlaying,
                onClick = { if (playing) onTogglePlayPause() else viewModel.playAlbum(album.id) },
            )
        }
        if (djs.isNotEmpty()) item { LegacySectionLabel("DJ's") }
        items(djs, key = { "dj-" + it.id + it.dj_name }) { dj ->
            LegacyRow(
                title = dj.dj_name,
                subtitle = "${dj.liveset_count} sets" + if (dj.genres.isNotBlank()) " · ${dj.genres}" else "",
                onClick = { onDjClick(dj.dj_name) },
            )
        }
    }
}

@Composable
fun CrystalLibraryScreen(
    djs: List<DJSummary>,
    onDjClick: (String) -> Unit,
    viewModel: LivesetViewModel,
    currentPlayingSet: LivesetItem?,
    isPlaying: Boolean,
    favoriteIds: Set<String>,
    onToggleFavorite: (LivesetItem) -> Unit,
    onPlaySet: (LivesetItem) -> Unit,
    onTogglePlayPause: () -> Unit,
    nestedScrollConnection: NestedScrollConnection,
    onShowFullPlayer: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Set<DJSummary>>(emptySet()) }
    var mergeMessage by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val shown = djs.filter { query.isBlank() || it.dj_name.contains(query.trim(), ignoreCase = true) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(LegacyBackground).nestedScroll(nestedScrollConnection),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 48.dp, bottom = 180.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { LegacyHeader("Bibliotheek") }
        item {
            OutlinedTextField(
                value = query, onValueChange = { query = it }, singleLine = true,
                label = { Text("Zoek DJ") }, modifier = Modifier.fillMaxWidth(),
            )
        }
        if (selected.size >= 2) item {
            Button(
                onClick = {
                    val target = selected.first()
                    viewModel.mergeArtists(target, selected.drop(1)) { _, message -> mergeMessage = message; selected = emptySet() }
                },
                colors = ButtonDefaults.buttonColors(containerColor = crystalPink),
            ) { Text("Voeg ${selected.size} DJ's samen") }
        }
        items(shown, key = { it.id + it.dj_name }) { dj ->
            val isSelected = dj in selected
            LegacyRow(
                title = dj.dj_name,
                subtitle = "${dj.liveset_count} sets",
                highlighted = isSelected,
                onClick = { if (selected.isNotEmpty()) selected = if (isSelected) selected - dj else selected + dj else onDjClick(dj.dj_name) },
                onLongClick = { selected = if (isSelected) selected - dj else selected + dj },
            )
        }
    }
    mergeMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { mergeMessage = null },
            confirmButton = { TextButton(onClick = { mergeMessage = null; viewModel.fetchDiscoverDJs() }) { Text("OK") } },
            text = { Text(message) },
        )
    }
}

@Composable
fun SettingsScreen(
    onAdmin: () -> Unit,
    onBugReport: () -> Unit,
    onDig: () -> Unit,
    onLoginWithGoogle: () -> Unit,
    nestedScrollConnection: NestedScrollConnection,
    contentBottomPadding: Dp,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefsManager = remember { NavidromeClient.preferencesManager }
    val useLegacyShell by prefsManager.useLegacyShellFlow.collectAsState(initial = true)
    val isCheckingUpdate = remember { mutableStateOf(false) }
    val updateCheckResult = remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().background(LegacyBackground).nestedScroll(nestedScrollConnection)
            .statusBarsPadding().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = contentBottomPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        LegacyHeader("Instellingen")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Klassieke weergave", color = glassWhitePrimary, modifier = Modifier.weight(1f))
            Switch(checked = useLegacyShell, onCheckedChange = { checked ->
                scope.launch { setLegacyShellEnabled(prefsManager, checked) }
                if (!checked) onDig()
            })
        }
        LegacyButton("Inloggen met Google", onLoginWithGoogle)
        LegacyButton(if (isCheckingUpdate.value) "Zoeken naar updates..." else "Zoek naar updates") {
            if (!isCheckingUpdate.value) scope.launch { runManualUpdateCheck(true, context, isCheckingUpdate, updateCheckResult) }
        }
        updateCheckResult.value?.let { Text(it, color = glassWhiteSecondary) }
        LegacyButton("Bug melden", onBugReport)
        LegacyButton("Admin", onAdmin)
        Text("v1.0.117 (Build 110)", color = glassWhiteMuted, fontSize = 12.sp)
    }
}

/** The legacy inbox: paste a link to download, and the app's notifications. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrystalNotificationSheet(onDismiss: () -> Unit) {
    val notifications by NotificationManager.notifications.collectAsState()
    val inputUrlState = remember { mutableStateOf("") }
    val colors = LocalWhiteLabelColors.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.sheetBg) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            InputHeaderSection(LocalFocusManager.current, colors, inputUrlState, LocalClipboardManager.current)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Meldingen", color = colors.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (notifications.isNotEmpty()) TextButton(onClick = { NotificationManager.markAllAsRead() }) { Text("Alles gelezen", color = colors.blue) }
            }
            if (notifications.isEmpty()) Text("Geen meldingen", color = colors.ink3)
            LazyColumn(modifier = Modifier.fillMaxWidth().height(360.dp)) {
                items(notifications.size) { index ->
                    NotificationItemsContent(notifications, NotificationManager::markAsRead, NotificationManager::deleteNotification)(this, index)
                }
            }
        }
    }
}

@Composable
private fun LegacyHeader(title: String) {
    Text(title, color = glassWhitePrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
}

@Composable
private fun LegacySectionLabel(title: String) {
    Text(title.uppercase(), color = crystalCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun LegacyButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label, color = glassWhitePrimary) }
}

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun LegacyRow(
    title: String,
    subtitle: String,
    playing: Boolean = false,
    highlighted: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (highlighted) crystalPink.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = glassWhitePrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotBlank()) Text(subtitle, color = glassWhiteSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
        }
        if (playing) {
            EqualizerIndicator(crystalPink)
            Spacer(Modifier.width(8.dp))
        }
        trailing()
    }
}
