/*
 * Renders a full-screen admin page that lists the view model's festival groups, each with a logo
 * thumbnail, album and set counts, and a button that picks an image from the device and uploads it
 * as that festival's logo. Tapping a row's button stores the festival name in selectedFestivalName
 * and then opens the system content picker. The picker callback reads that name, marks the
 * festival as uploading, and passes the Uri to viewModel.uploadFestivalLogo. Its completion
 * callback clears the uploading marker and shows a toast. The header stays fixed above the
 * scrolling list, and a spinner replaces the list while festivalGroups is empty.
 */
package com.example.beatmonkey.crystal.ui

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType

// ─────────────────────────────────────────────────────────────────────────────
// Admin screen
//
// WAT: Aparte pagina voor admin-beheer van festival logo's.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun AdminScreen(
    viewModel: LivesetViewModel,
    onBack: () -> Unit,
    connection: NestedScrollConnection? = null,
    bottomPadding: Dp = 24.dp,
    modifier: Modifier = Modifier
) {
    // The composition's Context is captured here because the picker callback and the upload
    // completion need it outside composition, for uploadFestivalLogo and for the toasts.
    val context  = LocalContext.current
    val colors   = LocalWhiteLabelColors.current
    // collectAsState turns the view model's stream into Compose state, so every newly emitted list
    // recomposes the header-plus-list below.
    val festivalGroups by viewModel.festivalGroups.collectAsState()

    // GetContent returns only a Uri and not which row asked for it, so the row's festival name is
    // stored here just before the picker launches and read back in the result callback.
    var selectedFestivalName by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the festival names whose rows show a spinner instead of the edit button; an empty set
    // means no row is marked as uploading.
    var uploadingFestival    by remember { mutableStateOf(setOf<String>()) }

    // The launcher is registered once per composition; its callback runs after the picker closes
    // and receives null when the user backs out without choosing a file.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        val name = selectedFestivalName
        // Both checks must pass: a cancelled pick gives a null uri, and a null name means no row
        // was selected, so in either case nothing is uploaded and no spinner appears.
        if (uri != null && name != null) {
            // Set before the upload call so the chosen row swaps its button for a spinner right
            // away. For example, picking for "Lowlands" adds "Lowlands" to uploadingFestival
            // until the completion runs.
            uploadingFestival = uploadingFestival + name
            // The trailing lambda receives a Boolean success flag; it always clears the uploading
            // marker first, so the row returns to its edit button whether the upload worked or
            // not.
            viewModel.uploadFestivalLogo(context, name, uri) { success ->
                uploadingFestival = uploadingFestival - name
                // The festival name is captured in the local name rather than read from
                // selectedFestivalName, so the toast names the festival this upload was for.
                if (success) Toast.makeText(context, "Logo voor '$name' geüpload!", Toast.LENGTH_SHORT).show()
                else         Toast.makeText(context, "Upload mislukt voor '$name'",  Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The outer Box paints the paper colour over the whole screen behind the header and list.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper),
        contentAlignment = Alignment.TopStart
    ) {
        // nestedScroll is added only when a connection is passed, which lets a parent react to the
        // list's scrolling. bottomPadding keeps the bottom of the content clear by the given
        // height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (connection != null) Modifier.nestedScroll(connection) else Modifier)
                .padding(bottom = bottomPadding)
        ) {
            // The header lives outside the LazyColumn, so it stays pinned while rows scroll.
            // statusBarsPadding pushes it below the system status bar.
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
                    // Terug-knop
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.size(WL.touchMin)
                    ) {
                        Icon(
                            imageVector        = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Terug",
                            tint               = colors.ink
                        )
                    }

                    // Small gap between the back button and the title block.
                    Spacer(Modifier.width(6.dp))

                    // Kicker + titel
                    Column {
                        // The kicker line above the main title uses the theme's kicker style in
                        // the pink text colour.
                        Text(
                            "STUDIO · ADMIN",
                            color = colors.pinkText,
                            style = WLType.kicker
                        )
                        Text(
                            "FESTIVAL LOGO'S BEHEREN",
                            color = colors.ink,
                            style = WLType.sectionHeader.copy(fontSize = 19.sp)
                        )
                    }
                }

                // A faint divider at 20% alpha separates the fixed header from the list.
                HorizontalDivider(color = colors.chipBorder.copy(alpha = 0.2f))
            }

            when {
                // An empty list is treated as still loading. There is no separate empty-state
                // text, so the spinner stays until a non-empty list is emitted.
                festivalGroups.isEmpty() -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = colors.pink)
                }

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(WL.screenPadding),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Rows are keyed by festival name, so each row keeps its remembered error
                    // state when the list changes order. Names must be distinct, because
                    // LazyColumn rejects duplicate keys.
                    items(
                        items = festivalGroups,
                        key = { it.name }
                    ) { group ->
                        val isUploading = group.name in uploadingFestival

                        // Festival-rij
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape    = RoundedCornerShape(14.dp),
                            color    = colors.card,
                            border   = BorderStroke(1.2.dp, colors.chipBorder.copy(alpha = 0.45f))
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Logo preview
                                Box(
                                    modifier = Modifier
                                        .size(52.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(colors.paper2)
                                        .border(1.dp, colors.chipBorder.copy(alpha = 0.3f), RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Read once into a local so the null check and the image model
                                    // use the same value.
                                    val logoUrl = group.logoUrl
                                    // Keying remember on logoUrl resets the error flag whenever
                                    // the URL changes. A newly uploaded logo therefore gets a
                                    // fresh load attempt, even if the old one had failed.
                                    var isError by remember(logoUrl) { mutableStateOf(false) }
                                    // A null or empty URL, or one that failed to load, falls
                                    // through to the placeholder icon.
                                    if (!logoUrl.isNullOrEmpty() && !isError) {
                                        // key(logoUrl) drops the previous AsyncImage and creates a
                                        // new one whenever the URL changes, instead of reusing the
                                        // old composable.
                                        key(logoUrl) {
                                            AsyncImage(
                                                model = logoUrl,
                                                contentDescription = group.name,
                                                modifier = Modifier
                                                    .fillMaxSize()
                                                    .padding(4.dp),
                                                contentScale = ContentScale.Fit,
                                                onError = { isError = true }
                                            )
                                        }
                                    } else {
                                        // The placeholder image icon is decorative, so it has no
                                        // content description.
                                        Icon(
                                            imageVector = Icons.Default.Image,
                                            contentDescription = null,
                                            modifier = Modifier.size(24.dp),
                                            tint = colors.ink3
                                        )
                                    }
                                }

                                Spacer(Modifier.width(14.dp))

                                // Festival-info
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text  = group.name,
                                        style = WLType.bodyBold.copy(fontSize = 15.sp),
                                        color = colors.ink
                                    )
                                    // Shows the album count and the group's totalSongs, labelled
                                    // as sets. For example, 3 albums holding 12 songs reads "3
                                    // albums · 12 sets".
                                    Text(
                                        text  = "${group.albums.size} albums · ${group.totalSongs} sets",
                                        style = WLType.small,
                                        color = colors.ink2
                                    )
                                }

                                Spacer(Modifier.width(8.dp))

                                // Edit-knop rechts
                                if (isUploading) {
                                    // For the uploading row the spinner takes the button's place,
                                    // so no second pick can be started for that row until the
                                    // completion clears uploadingFestival.
                                    CircularProgressIndicator(
                                        modifier    = Modifier.size(24.dp),
                                        color       = colors.pink,
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    IconButton(
                                        onClick = {
                                            selectedFestivalName = group.name
                                            launcher.launch("image/*")
                                        },
                                        modifier = Modifier
                                            .size(40.dp)
                                            .clip(CircleShape)
                                            .background(colors.paper2)
                                            .border(1.2.dp, colors.chipBorder, CircleShape)
                                    ) {
                                        // The icon is drawn at 18dp inside the 40dp circular
                                        // button.
                                        Icon(
                                            imageVector        = Icons.Default.Edit,
                                            contentDescription = "Upload Nieuw Logo",
                                            modifier           = Modifier.size(18.dp),
                                            tint               = colors.ink
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
