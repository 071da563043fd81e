/*
 * Shows an artist's biography in a modal bottom sheet, fetching the details once per artist name
 * and again each time the user retries. The response, loading flag, error flag and retry counter
 * are remembered per artist name, so a new name starts from clean state. A LaunchedEffect keyed on
 * the name and the counter runs the request and updates those flags. The sheet body then shows
 * exactly one of loading, error or content, based on those flags.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.data.DJDetailResponse
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import java.util.concurrent.CancellationException

/**
 * Bottom sheet showing an artist's biography.
 *
 * Fetches artist details from [RetrofitClient.discoveryApiService]. Loading / empty / error
 * states are shown explicitly, and a failed request shows a retry button.
 */
@Composable
fun ArtistBiographySheet(
    artistName: String,
    onDismiss: () -> Unit,
) {
    val c = LocalWhiteLabelColors.current

    // Keyed on artistName so switching artist drops the old response instead of briefly showing
    // the previous artist's bio.
    var detail by remember(artistName) { mutableStateOf<DJDetailResponse?>(null) }
    var isLoading by remember(artistName) { mutableStateOf(true) }
    var hasError by remember(artistName) { mutableStateOf(false) }
    // Exists only to restart the effect: each retry tap bumps it, for example from 0 to 1, which
    // changes the effect key and reruns the fetch.
    var retryToken by remember(artistName) { mutableIntStateOf(0) }

    // All three flags are reset before fetching so a retry goes back to the spinner. A blank name
    // skips the network call and leaves detail null, which the content branch shows as the
    // no-biography text.
    LaunchedEffect(artistName, retryToken) {
        isLoading = true
        hasError = false
        detail = null
        try {
            if (artistName.isNotBlank()) {
                detail = RetrofitClient.discoveryApiService.getDJDetail(artistName)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving composition or a key change stops the
            // coroutine instead of being recorded as a failed load.
            throw e
        } catch (_: Exception) {
            // Any other exception, such as a network or parsing failure, becomes the error state,
            // and the exception itself is discarded.
            hasError = true
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays up after
            // a request ends.
            isLoading = false
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = c.sheetBg,
        contentColor = c.ink,
        scrimColor = c.booth.copy(alpha = 0.55f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.80f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = WL.screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("ARTIESTBIOGRAFIE", color = c.pinkText, style = WLType.kicker)
            Text(
                (artistName.ifBlank { "Onbekende artiest" }).uppercase(),
                color = c.ink,
                style = WLType.sectionHeader.copy(fontSize = 22.sp),
            )

            HorizontalDivider(color = c.chipBorder.copy(alpha = 0.2f))

            // Order matters: loading is checked first, so the error text is hidden while a retry
            // is in flight.
            when {
                isLoading -> {
                    CircularProgressIndicator(color = c.pink, strokeWidth = 2.5.dp)
                    Text("Biografie laden…", color = c.ink2, style = WLType.body)
                }
                hasError -> {
                    Text(
                        "Biografie kon niet worden geladen. Controleer je verbinding.",
                        color = c.ink2,
                        style = WLType.body,
                    )
                    TextButton(onClick = { retryToken++ }) {
                        Text("Opnieuw proberen", color = c.pinkText, style = WLType.bodyBold)
                    }
                }
                else -> {
                    // The real-name line appears only when the field is present and non-blank.
                    detail?.real_name?.takeIf { it.isNotBlank() }?.let { realName ->
                        Text("Echte naam: $realName", color = c.blue, style = WLType.bodyBold)
                    }
                    // Fall back to a clear empty state if the backend returned no bio.
                    val bio = detail?.bio?.takeIf { it.isNotBlank() }
                        ?: "Geen biografie beschikbaar voor deze artiest."
                    Text(bio, color = c.ink, style = WLType.body.copy(lineHeight = 22.sp))
                }
            }

            // Calls the same onDismiss as swiping or tapping the scrim, so the caller handles
            // every way of closing alike.
            TextButton(onClick = onDismiss) {
                Text("Sluiten", color = c.ink2, style = WLType.bodyBold)
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}
