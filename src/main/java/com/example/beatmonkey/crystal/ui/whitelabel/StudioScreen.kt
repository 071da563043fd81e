/*
 * The Studio tab: theme palette, preferences (Wi-Fi auto-download, the legacy shell, the Cast and
 * Sonos output chooser), account (Google re-login, a pending anonymous download to confirm), admin
 * and debug entries, and the manual update check, and the screen recording a bug report sends
 * along. Plain rows in sections, each calling the helper this folder has for it.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.MainActivity
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.OtaUpdatePolicy
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.data.ScreenrecordBuffer
import com.example.beatmonkey.crystal.data.ScreenshotBuffer
import com.example.beatmonkey.crystal.ui.CrystalNotificationSheet
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelPalettes
import com.example.beatmonkey.crystal.util.CoreSessionManager
import com.example.beatmonkey.crystal.util.PendingDownloadStore
import kotlinx.coroutines.launch

/**
 * Renders the Studio tab as one lazy list, with a bottom sheet or confirm dialog drawn after it
 * when open. The theme id and the Wi-Fi auto-download switch come from the caller, and changes go
 * back to it through callbacks. The legacy shell switch reads a preferences flow. The update
 * check, the anonymous pending downloads, the open sheets and the selected pending link are local
 * state that lasts only while the screen stays in composition.
 */
@Composable
fun StudioScreen(
    themeId: Int,
    onThemeChange: (Int) -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenBugReport: () -> Unit,
    onGoogleLogin: () -> Unit,
    autoDownloadFavoritesOnWifi: Boolean,
    onAutoDownloadFavoritesOnWifiChange: (Boolean) -> Unit,
    nestedScrollConnection: NestedScrollConnection,
    bottomPadding: Dp,
) {
    val colors = LocalWhiteLabelColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the context, so recomposition reuses one PreferencesManager instead of building a
    // new one each frame.
    val prefsManager = remember(context) { PreferencesManager(context) }
    // Until the flow emits, the switch shows off, so the first frame can show off even when the
    // stored value is on.
    val useLegacyShell by prefsManager.useLegacyShellFlow.collectAsState(initial = false)
    val isCheckingUpdate = remember { mutableStateOf(false) }
    val updateCheckResult = remember { mutableStateOf<String?>(null) }
    // Stays empty until the launched effect below fills it. A missing owner id also ends up as an
    // empty string through orEmpty.
    val currentOwnerId = remember { mutableStateOf("") }
    val pendingAnonymousList = remember { mutableStateOf(emptyList<PendingDownloadStore.PendingItem>()) }
    val selectedPendingUrl = remember { mutableStateOf<String?>(null) }
    val showOutputSheet = remember { mutableStateOf(false) }
    val showNotificationSheet = remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time the screen enters composition. A pending item
    // counts as anonymous when its ownerId is blank, and only those become rows under Account.
    LaunchedEffect(Unit) {
        currentOwnerId.value = CoreSessionManager.getInstance(context).getActiveOwnerId().orEmpty()
        pendingAnonymousList.value = PendingDownloadStore.getInstance(context).getAllPending().filter { it.ownerId.isBlank() }
    }
    // Matched to palettes by position, not by palette id. The palette loop falls back to the first
    // name when a palette has no entry here.
    val themeNames = listOf(R.string.wl_theme_white_label, R.string.wl_theme_midnight_crate, R.string.wl_theme_berlin_concrete, R.string.wl_theme_warm_vinyl_dub)

    // The bottom padding adds 24dp to the caller's value, so 80dp becomes 104dp. The nested scroll
    // connection lets the caller react to this list's scrolling.
    LazyColumn(
        Modifier.fillMaxSize().background(colors.paper).nestedScroll(nestedScrollConnection),
        contentPadding = PaddingValues(bottom = bottomPadding + 24.dp),
    ) {
        item {
            Column(Modifier.padding(horizontal = WL.screenPadding, vertical = 12.dp)) {
                Text(stringResource(R.string.wl_studio_kicker), color = colors.ink2, style = WLType.kicker)
                Text(stringResource(R.string.wl_studio_title), color = colors.ink, style = WLType.screenTitle)
            }
        }
        item { StudioSection(stringResource(R.string.wl_studio_section_theme)) }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each swatch gets weight 1f, so all palettes share the row's width equally,
                // whatever their count. A tap reports palette.id, not the list index.
                WhiteLabelPalettes.all.forEachIndexed { index, palette ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(palette.paper)
                            .clickable { onThemeChange(palette.id) }.padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The dot is pink only on the palette whose id equals the current themeId.
                        // Every other palette shows its ink colour.
                        Box(Modifier.size(24.dp).clip(CircleShape).background(if (themeId == palette.id) palette.pink else palette.ink))
                        // With more palettes than names, a palette past the end is labelled with
                        // the first name. For example, a fifth palette at index 4 would read as
                        // the first theme.
                        Text(stringResource(themeNames.getOrElse(index) { themeNames[0] }), color = palette.ink, style = WLType.catNo, maxLines = 2)
                    }
                }
            }
        }
        item { StudioSection(stringResource(R.string.wl_studio_section_preferences)) }
        item {
            // The checked value and its handler both belong to the caller, so the switch moves
            // only when the caller passes a new value.
            StudioToggleRow(stringResource(R.string.wl_studio_auto_download_favorites_wifi), stringResource(R.string.wl_studio_auto_download_favorites_wifi_sub), autoDownloadFavoritesOnWifi, onAutoDownloadFavoritesOnWifiChange)
        }
        item {
            // The switch follows useLegacyShell from the preferences flow. A tap starts
            // applyLegacyShellToggle in the screen's scope, and the switch flips only once that
            // flow emits the stored value.
            StudioToggleRow(stringResource(R.string.wl_studio_legacy_shell), stringResource(R.string.wl_studio_legacy_shell_sub), useLegacyShell) { checked ->
                scope.launch { applyLegacyShellToggle(prefsManager, checked) }
            }
        }
        // Only raises a flag. The sheet itself is drawn after the list, and its dismissal clears
        // the flag.
        item { StudioRow(stringResource(R.string.wl_studio_cast_devices), stringResource(R.string.wl_studio_cast_devices_sub)) { showOutputSheet.value = true } }
        item { StudioRow(stringResource(R.string.wl_studio_notifications), stringResource(R.string.wl_studio_notifications_sub)) { showNotificationSheet.value = true } }
        item { StudioSection(stringResource(R.string.wl_studio_section_account)) }
        item { StudioRow(stringResource(R.string.wl_studio_google_relogin), stringResource(R.string.wl_studio_google_relogin_sub), onGoogleLogin) }
        // One row per anonymous pending download, keyed by its URL so rows keep their identity
        // when the list changes. The subtitle falls back to the URL when there is no title.
        pendingAnonymousList.value.forEach { pending ->
            item(key = "pending_${pending.url}") {
                // Selecting a URL opens the confirm dialog below. The dialog stays up while
                // selectedPendingUrl is non-null.
                StudioRow(stringResource(R.string.wl_studio_resume_shared_link), pending.title ?: pending.url) { selectedPendingUrl.value = pending.url }
            }
        }
        item { StudioSection(stringResource(R.string.wl_studio_section_admin)) }
        item { StudioRow(stringResource(R.string.wl_studio_manage_logos), stringResource(R.string.wl_studio_manage_logos_sub), onOpenAdmin) }
        item { StudioSection(stringResource(R.string.wl_studio_section_debug)) }
        item { StudioRow(stringResource(R.string.wl_studio_report_bug), stringResource(R.string.wl_studio_report_bug_sub), onOpenBugReport) }
        item {
            // The capture buffers a bug report sends along (MainActivity restores them from these keys at start).
            val recording = remember { mutableStateOf(ScreenrecordBuffer.isEnabled) }
            // One switch drives both the screen recording and the screenshot buffer. Both
            // preference keys and both static flags always get the same value.
            StudioToggleRow(stringResource(R.string.wl_studio_screenrecord), stringResource(R.string.wl_studio_screenrecord_sub), recording.value) { checked ->
                recording.value = checked
                // apply() writes asynchronously, while the static flags below change at once.
                context.getSharedPreferences("beatmonkey_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("screenrecord_buffer", checked).putBoolean("screenshot_buffer", checked).apply()
                // The activity is notified only when the context is a MainActivity. In any other
                // context, only the flags and preferences change.
                ScreenrecordBuffer.isEnabled = checked
                ScreenshotBuffer.isEnabled = checked
                (context as? MainActivity)?.onScreenshotBufferChanged(checked)
            }
        }
        item {
            // While a check runs, the title shows "…". The subtitle shows the last result, or the
            // build's version name before any check has run.
            StudioRow(
                if (isCheckingUpdate.value) "…" else "Update",
                updateCheckResult.value ?: com.example.beatmonkey.crystal.BuildConfig.VERSION_NAME,
            ) {
                // The guard keeps a second tap from starting a parallel check.
                // runManualUpdateCheck receives both state holders, so it sets the busy flag and
                // the result itself.
                if (!isCheckingUpdate.value) scope.launch {
                    runManualUpdateCheck(OtaUpdatePolicy.isOtaUpdateAllowed(), context, isCheckingUpdate, updateCheckResult)
                }
            }
        }
    }

    if (showOutputSheet.value) BoothOutputSheet(onDismiss = { showOutputSheet.value = false })
    if (showNotificationSheet.value) CrystalNotificationSheet(onDismiss = { showNotificationSheet.value = false })

    // Dismissing the dialog or pressing cancel only clears the selection. The pending item stays
    // in the list.
    selectedPendingUrl.value?.let { url ->
        AlertDialog(
            onDismissRequest = { selectedPendingUrl.value = null },
            title = { Text(stringResource(R.string.wl_studio_confirm_link_title), style = WLType.sectionHeader) },
            text = { Text(url, style = WLType.small) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Every state holder involved is handed over, so the confirm step can
                        // change the owner id, the pending list and the selection from inside the
                        // coroutine.
                        confirmPendingAnonymousDownload(prefsManager, context, url, currentOwnerId, pendingAnonymousList, selectedPendingUrl)
                    }
                }) { Text(stringResource(R.string.wl_studio_confirm_link_ok)) }
            },
            dismissButton = { TextButton(onClick = { selectedPendingUrl.value = null }) { StudioCancelButtonContent(colors) } },
        )
    }
}

@Composable
private fun StudioSection(title: String) {
    // Section header: horizontal padding matches the screen edge, with 20dp above to separate
    // groups and 6dp below.
    Text(
        title, modifier = Modifier.padding(start = WL.screenPadding, end = WL.screenPadding, top = 20.dp, bottom = 6.dp),
        color = LocalWhiteLabelColors.current.ink2, style = WLType.kicker,
    )
}

/**
 * A tappable row with a title and an optional subtitle. The subtitle line is left out when it is
 * null or blank, so the row shrinks to one line.
 */
@Composable
private fun StudioRow(title: String, subtitle: String?, onClick: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = WL.screenPadding, vertical = 10.dp)) {
        Text(title, color = colors.ink, style = WLType.bodyBold)
        if (!subtitle.isNullOrBlank()) Text(subtitle, color = colors.ink2, style = WLType.small)
    }
}

/**
 * A row click sends the opposite of checked, and the Switch sends its own new value. Both go
 * through onChange. Nothing changes on screen unless the caller passes back a new checked value.
 */
@Composable
private fun StudioToggleRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val colors = LocalWhiteLabelColors.current
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = WL.screenPadding, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.ink, style = WLType.bodyBold)
            Text(subtitle, color = colors.ink2, style = WLType.small)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
