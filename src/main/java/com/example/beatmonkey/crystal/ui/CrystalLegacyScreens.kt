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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.draw.clip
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.R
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
import com.example.beatmonkey.crystal.util.DebugLogger
import kotlinx.coroutines.launch

/**
 * Every legacy screen here except the splash paints this same near-black backdrop behind its
 * content, so changing it changes all of them at once.
 */
private val LegacyBackground = Color(0xFF0B0B10)

@Composable
fun LoginScreen(
    errorMessage: String?,
    isLoading: Boolean,
    onLogin: (String, String) -> Unit,
    onGoogleLogin: () -> Unit,
) {
    // Both fields live only in this composition; leaving the screen loses what was typed, and
    // nothing here clears them after a failed login.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().background(LegacyBackground).statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.wl_login_title), color = glassWhitePrimary, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Text(stringResource(R.string.wl_login_subtitle), color = glassWhiteSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = username, onValueChange = { username = it }, singleLine = true,
            label = { Text(stringResource(R.string.wl_login_username)) }, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password, onValueChange = { password = it }, singleLine = true,
            label = { Text(stringResource(R.string.wl_login_password)) }, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error text and its spacer appear only for a non-null, non-blank message, so the
        // caller clears the error by passing null or an empty string.
        if (!errorMessage.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(errorMessage, color = crystalPink, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(20.dp))
        // While a login is running the spinner replaces both login buttons, so neither can be
        // pressed again until the caller sets isLoading back to false.
        if (isLoading) {
            CircularProgressIndicator(color = crystalCyan)
        } else {
            // The button is enabled only when the username has a non-blank character and the
            // password is non-empty; the username is trimmed before onLogin, but the password is
            // passed exactly as typed, spaces included.
            Button(
                onClick = { onLogin(username.trim(), password) },
                enabled = username.isNotBlank() && password.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = crystalCyan, contentColor = Color.Black),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.wl_login_submit)) }
            Text(stringResource(R.string.wl_login_divider), color = glassWhiteMuted, modifier = Modifier.padding(vertical = 8.dp))
            OutlinedButton(onClick = onGoogleLogin, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.wl_login_google), color = glassWhitePrimary)
            }
        }
        // The debug-log button sits outside the loading branch, so the log can be exported even
        // while a login is in progress.
        val context = LocalContext.current
        TextButton(onClick = { DebugLogger.exportLog(context) }) {
            Text(stringResource(R.string.wl_login_share_debug_log), color = glassWhiteMuted, fontSize = 12.sp)
        }
    }
}

/** Needle drop onto a spinning record, wordmark and stamp; advances after [WhiteLabelSplashSpec.AUTO_ADVANCE_MS]. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Each Animatable is remembered, so a recomposition keeps its current value instead of
    // restarting from zero; the stamp scale starts at 0.6 rather than 0.
    val dropProgress = remember { Animatable(0f) }
    val tonearmAngle = remember { Animatable(WhiteLabelSplashSpec.TONEARM_START_DEG) }
    val wordmarkAlpha = remember { Animatable(0f) }
    val stampAlpha = remember { Animatable(0f) }
    val stampScale = remember { Animatable(0.6f) }
    val spin = remember { Animatable(0f) }
    // LaunchedEffect(Unit) runs once when the splash enters composition, and leaving composition
    // cancels the launched animations and the pending delay together.
    LaunchedEffect(Unit) {
        launch { animateDropProgress(dropProgress) }
        launch { animateTonearm(tonearmAngle) }
        launch { animateWordmarkAlpha(wordmarkAlpha) }
        launch { runStampSequence(stampAlpha, stampScale) }
        // The spin target is 360 degrees times the number of spin cycles that fit in the
        // auto-advance time, reached linearly, so the record turns at one turn per SPIN_CYCLE_MS;
        // if the auto-advance time were twice the cycle, the target would be 720 degrees.
        launch {
            spin.animateTo(
                360f * WhiteLabelSplashSpec.AUTO_ADVANCE_MS / WhiteLabelSplashSpec.SPIN_CYCLE_MS,
                tween(WhiteLabelSplashSpec.AUTO_ADVANCE_MS.toInt(), easing = LinearEasing),
            )
        }
        // This delay runs beside the launched animations and does not wait for them, so onFinished
        // fires after AUTO_ADVANCE_MS whether or not every animation has ended.
        kotlinx.coroutines.delay(WhiteLabelSplashSpec.AUTO_ADVANCE_MS)
        onFinished()
    }
    val colors = LocalWhiteLabelColors.current
    // The whole box is clickable with the same onFinished, so a tap skips ahead without waiting
    // for the timer.
    Box(
        modifier = Modifier.fillMaxSize().background(colors.paper).clickable(onClick = onFinished),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Canvas(modifier = Modifier.size(220.dp)) {
                // The record radius grows with dropProgress from zero up to half the canvas's
                // shorter side, so every part drawn from r grows with it.
                val r = size.minDimension / 2f * dropProgress.value
                // The pink glow is drawn first and 8 percent larger than the record, so only a
                // ring of it shows around the black disc drawn next.
                drawCircle(colors.pink.copy(alpha = WhiteLabelSplashSpec.GLOW_ALPHA), radius = r * 1.08f)
                drawCircle(Color(0xFF111111), radius = r)
                // DrawScope.rotate turns about the canvas centre by default, so the label and the
                // short white marker line (a quarter of the radius long, pointing up from the
                // centre) show the spin.
                rotate(spin.value) {
                    drawCircle(colors.pink, radius = r * WhiteLabelSplashSpec.LABEL_DIAMETER_RATIO / 2f)
                    drawLine(Color.White, center, Offset(center.x, center.y - r * 0.25f), strokeWidth = 4f)
                }
                // The tonearm rotates about the canvas's top-right corner, which is also its fixed
                // start point, so changing the angle swings the arm across the record.
                rotate(tonearmAngle.value, pivot = Offset(size.width, 0f)) {
                    drawLine(Color(0xFFBBBBBB), Offset(size.width, 0f), Offset(size.width * 0.6f, size.height * 0.55f), strokeWidth = 8f)
                }
            }
            Spacer(Modifier.height(24.dp))
            // The wordmark and the skip hint share one alpha, so they fade in together.
            Text(stringResource(R.string.wl_brand_title), color = colors.ink.copy(alpha = wordmarkAlpha.value), fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(stringResource(R.string.wl_splash_tap_skip), color = colors.ink.copy(alpha = wordmarkAlpha.value), fontSize = 12.sp)
            // The stamp tilt follows its scale: at the start value of 0.6 it is tilted -3.6
            // degrees, and at a scale of 1 it reaches -6 degrees.
            Text(
                stringResource(R.string.wl_splash_seal_ring), color = colors.pinkText.copy(alpha = stampAlpha.value), fontSize = 12.sp,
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
    // Each StateFlow from the view model is collected here, so any new emission recomposes the
    // whole list.
    val djs by viewModel.discoverDJs.collectAsState()
    val albums by viewModel.discoverAlbums.collectAsState()
    // The playing set and playing flag are kept as State objects as well as read as values,
    // because the spotlight item receives the State objects themselves.
    val currentPlayingSetState = viewModel.currentPlayingSet.collectAsState()
    val isPlayingState = viewModel.isPlaying.collectAsState()
    val currentPlayingSet by currentPlayingSetState
    val isPlaying by isPlayingState
    val spotlight by viewModel.spotlightItem.collectAsState()
    val festivalGroups = viewModel.festivalGroups.collectAsState()
    // No festival is selected at first, so the festival section stays hidden until something sets
    // this state.
    val selectedFestivalName = remember { mutableStateOf<String?>(null) }
    val focusManager = LocalFocusManager.current
    // Only the group whose name equals the selection supplies albums; if no group matches, the
    // list is empty and the festival section is left out.
    val festivalAlbums = festivalGroups.value.firstOrNull { it.name == selectedFestivalName.value }?.albums.orEmpty()
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(LegacyBackground).nestedScroll(nestedScrollConnection),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 48.dp, bottom = 180.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Fixed Dutch titles are used here, while the login and splash screens take their text
        // from string resources.
        item { LegacyHeader("Ontdek") }
        spotlight?.let { sp ->
            item {
                // DiscoverSpotlightItem returns a content lambda, which is invoked straight away
                // with this item scope.
                DiscoverSpotlightItem(sp, focusManager, onDjClick, currentPlayingSetState, isPlayingState, onTogglePlayPause,
                    viewModel, festivalGroups, selectedFestivalName)(this)
            }
        }
        if (festivalAlbums.isNotEmpty()) item { LegacySectionLabel(selectedFestivalName.value.orEmpty()) }
        // Keys carry a section prefix ("festival-", "album-", "dj-") because LazyColumn keys must
        // be unique, and the same album can show up in the festival section and in the new-sets
        // section.
        items(festivalAlbums, key = { "festival-" + it.id }) { album ->
            LegacyRow(title = album.title ?: album.name, subtitle = album.artist.orEmpty(), onClick = { viewModel.playAlbum(album.id) })
        }
        // Each section label is emitted only when its list is non-empty, so an empty section
        // leaves no header behind.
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
        // The DJ subtitle adds " · genres" only for a non-blank genre string, for example "12 sets
        // · House".
        if (djs.isNotEmpty()) item { LegacySectionLabel("DJ's") }
        // The DJ key joins id and name with no separator after the "dj-" prefix.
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
    // The search query and the selection state are remembered here and start empty.
    var query by remember { mutableStateOf("") }
    val selectedDjs = remember { mutableStateOf<Set<DJSummary>>(emptySet()) }
    val isSelectionMode = remember { mutableStateOf(false) }
    val selectedTargetDj = remember { mutableStateOf<DJSummary?>(null) }
    val showMergeDialog = remember { mutableStateOf(false) }
    var mergeMessage by remember { mutableStateOf<String?>(null) }
    // An empty or blank query shows every DJ; otherwise the trimmed query is matched
    // case-insensitively anywhere in the name, so " tie " matches a DJ named "Tiesto".
    val shown = djs.filter { query.isBlank() || it.dj_name.contains(query.trim(), ignoreCase = true) }
    // Opening a DJ first clears the selection and leaves selection mode, so a selection does not
    // survive navigation.
    val onOpenDj: (DJSummary) -> Unit = { dj ->
        selectedDjs.value = emptySet()
        isSelectionMode.value = false
        onDjClick(dj.dj_name)
    }
    Box(modifier = Modifier.fillMaxSize().background(LegacyBackground)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().nestedScroll(nestedScrollConnection),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 48.dp, bottom = 180.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { LegacyHeader("Bibliotheek") }
                    // The "Klaar" button appears only in selection mode and ends it by clearing
                    // the selection too.
                    if (isSelectionMode.value) TextButton(onClick = { selectedDjs.value = emptySet(); isSelectionMode.value = false }) {
                        Text("Klaar", color = crystalCyan)
                    }
                }
            }
            item {
                OutlinedTextField(
                    value = query, onValueChange = { query = it }, singleLine = true,
                    label = { Text("Zoek DJ") }, modifier = Modifier.fillMaxWidth(),
                )
            }
            // The item key is built from the shown list by the lambda given, which joins id and
            // name with "|".
            items(shown.size, key = CrystalLibraryItemKey({ it.id + "|" + it.dj_name }, shown)) { index ->
                CrystalLibraryItemContent(shown, onOpenDj, selectedDjs, isSelectionMode)(this, index)
            }
        }
        // The merge button only appears once at least two DJs are selected, because a merge needs
        // one name to keep and at least one to fold into it.
        androidx.compose.animation.AnimatedVisibility(
            visible = selectedDjs.value.size >= 2,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 190.dp),
        ) {
            with(CrystalLibraryMergeButton(selectedDjs, selectedTargetDj, showMergeDialog)) { this@AnimatedVisibility.invoke() }
        }
    }
    // The merge dialog is composed outside the Box, so it overlays the whole screen rather than
    // sitting in the list.
    if (showMergeDialog.value) {
        // The candidates come from a Set, so their order follows that set's iteration order.
        val candidates = selectedDjs.value.toList()
        AlertDialog(
            onDismissRequest = { showMergeDialog.value = false },
            title = { Text("DJ's samenvoegen") },
            text = {
                Column {
                    Text("Kies de naam die blijft:")
                    candidates.forEach { dj ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { selectedTargetDj.value = dj }) {
                            androidx.compose.material3.RadioButton(selected = selectedTargetDj.value == dj, onClick = { selectedTargetDj.value = dj })
                            Text(dj.dj_name)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val target = selectedTargetDj.value ?: candidates.first()
                    showMergeDialog.value = false
                    viewModel.mergeArtists(target, candidates.filter { it != target }) { ok, message ->
                        mergeMessage = message ?: if (ok) "Samengevoegd" else "Samenvoegen mislukt"
                        // Only a successful merge clears the selection and refetches the DJ list;
                        // after a failure the selection stays, so the user can retry.
                        if (ok) {
                            selectedDjs.value = emptySet()
                            isSelectionMode.value = false
                            viewModel.fetchDiscoverDJs()
                        }
                    }
                }) { Text("Samenvoegen") }
            },
            dismissButton = { TextButton(onClick = { showMergeDialog.value = false }) { Text("Annuleren") } },
        )
    }
    // The result dialog stays until it is dismissed or OK is pressed, either of which resets
    // mergeMessage to null.
    mergeMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { mergeMessage = null },
            confirmButton = { TextButton(onClick = { mergeMessage = null }) { Text("OK") } },
            text = { Text(message) },
        )
    }
}

/** One DJ in the library: photo, name, set count and genre/event chips; a check mark while selecting. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun CrystalDJCard(
    dj: DJSummary,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onSelectToggle: () -> Unit,
    onClick: () -> Unit,
    onClickAction: () -> Unit,
) {
    // Each comma-separated field is split, trimmed and stripped of empty entries, so "House,
    // Techno,," gives [House, Techno].
    val primaryGenres = dj.genres.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    val extraGenres = dj.additional_genres.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    // distinct keeps the first occurrence, so primary genres come first and a duplicate in the
    // additional list is dropped.
    val genres = (primaryGenres + extraGenres).distinct()
    val events = dj.known_events.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(if (isSelected) crystalPink.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.06f), RoundedCornerShape(18.dp))
            .border(1.dp, if (isSelected) crystalPink else Color.White.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
            .combinedClickable(onClick = onClickAction, onLongClick = onClick)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            coil.compose.AsyncImage(
                model = dj.image_url.takeIf { it.startsWith("http") },
                contentDescription = dj.dj_name,
                contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                modifier = Modifier.size(56.dp).background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp)),
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(dj.dj_name, color = glassWhitePrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${dj.liveset_count} sets", color = glassWhiteSecondary, fontSize = 13.sp)
            }
            // The checkbox appears only in selection mode, and toggling it calls onSelectToggle
            // rather than passing on the new checked value.
            if (isSelectionMode) androidx.compose.material3.Checkbox(checked = isSelected, onCheckedChange = { onSelectToggle() })
        }
        if (genres.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The genre chip content also receives the primary and extra lists.
                items(genres.size) { CrystalDJCardGenreItemContent(genres, extraGenres, primaryGenres)(this, it) }
            }
        }
        if (events.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(events.size) { CrystalDJCardItemContent(events)(this, it) }
            }
        }
    }
}

/** The spotlight of the day: what the backend points at (set, album, festival or DJ); a tap opens or plays it. */
@Composable
fun DynamicSpotlightCard(item: com.example.beatmonkey.crystal.data.SpotlightItem, onClick: (com.example.beatmonkey.crystal.data.SpotlightItem) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(androidx.compose.ui.graphics.Brush.linearGradient(listOf(crystalPink.copy(alpha = 0.35f), crystalCyan.copy(alpha = 0.25f))), RoundedCornerShape(20.dp))
            .clickable { onClick(item) }
            .padding(18.dp),
    ) {
        Text("SPOTLIGHT", color = crystalCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // A blank title falls back to the target id, so the card never shows an empty heading.
        Text(item.title.ifBlank { item.targetId }, color = glassWhitePrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun CrystalLibraryMergeButtonLabel() {
    Text("Samenvoegen", color = Color.White, fontWeight = FontWeight.Bold)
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
    // Until the preference flow emits, the switch reads as on (initial = true).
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
            // The write runs in a coroutine, while onDig is called at once when the switch is
            // turned off, without waiting for the write to finish.
            Switch(checked = useLegacyShell, onCheckedChange = { checked ->
                scope.launch { setLegacyShellEnabled(prefsManager, checked) }
                if (!checked) onDig()
            })
        }
        LegacyButton("Inloggen met Google", onLoginWithGoogle)
        // The label reflects the check state, and taps while a check is running are ignored, so
        // only one check runs at a time.
        LegacyButton(if (isCheckingUpdate.value) "Zoeken naar updates..." else "Zoek naar updates") {
            // The manual check receives the context and both state holders.
            if (!isCheckingUpdate.value) scope.launch { runManualUpdateCheck(true, context, isCheckingUpdate, updateCheckResult) }
        }
        // A result line appears only when updateCheckResult holds text.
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
    // The notifications are collected from the NotificationManager object, so the sheet reflects
    // any change it emits.
    val notifications by NotificationManager.notifications.collectAsState()
    // The pasted-link text lives only as long as the sheet and is handed to the header section as
    // a state holder.
    val inputUrlState = remember { mutableStateOf("") }
    val colors = LocalWhiteLabelColors.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.sheetBg) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            InputHeaderSection(LocalFocusManager.current, colors, inputUrlState, LocalClipboardManager.current)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Meldingen", color = colors.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // "Alles gelezen" only appears when there is at least one notification.
                if (notifications.isNotEmpty()) TextButton(onClick = { NotificationManager.markAllAsRead() }) { Text("Alles gelezen", color = colors.blue) }
            }
            if (notifications.isEmpty()) Text("Geen meldingen", color = colors.ink3)
            // The list has a fixed height of 360 dp, so a long list scrolls inside the sheet
            // instead of stretching it.
            LazyColumn(modifier = Modifier.fillMaxWidth().height(360.dp)) {
                // Each row gets NotificationManager's mark-as-read and delete functions as
                // references.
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
    // Section labels are always shown in upper case, whatever case the caller passes.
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
    // A highlighted row gets a pink tint instead of the faint white one; the border stays the same
    // either way.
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
            // A blank subtitle is left out entirely, so the row shrinks to a single line.
            if (subtitle.isNotBlank()) Text(subtitle, color = glassWhiteSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
        }
        // The equalizer and its spacer come before the trailing slot, so a trailing control always
        // stays at the far right.
        if (playing) {
            EqualizerIndicator(crystalPink)
            Spacer(Modifier.width(8.dp))
        }
        trailing()
    }
}
