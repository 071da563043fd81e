/*
 * Decides whether a saved playback session should get a resume prompt at startup, and draws that
 * prompt. buildStartupResumeToastModel converts the saved position to milliseconds and checks it
 * with isEligibleForStartupResumeToast. It then picks a display label and returns a model, or null
 * when no toast should show. StartupResumeToastBar renders the model using colours that
 * resolveStartupResumeToastColors picks from the current white-label palette.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.SavedPlaybackState
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.grotesk
import com.example.beatmonkey.crystal.ui.theme.mono

const val STARTUP_RESUME_TOAST_DELAY_MS = 650L
const val STARTUP_RESUME_TOAST_DURATION_MS = 5_200L
/**
 * Positions under ten seconds never qualify, so sessions that barely started get no prompt.
 */
const val STARTUP_RESUME_MIN_POSITION_MS = 10_000L
/**
 * Near the end of a known duration, resuming is not offered; see isEligibleForStartupResumeToast.
 */
const val STARTUP_RESUME_TAIL_MARGIN_MS = 60_000L

/**
 * Matched against the trimmed, lowercased artist name, so entries must stay lowercase.
 */
private val GENERIC_DJ_LABELS = setOf(
    "unknown dj",
    "onbekende artiest",
    "unknown artist",
)

/**
 * Returns null if playback is already running, the album id is blank, the position is ineligible,
 * toLivesetItem yields null, or every label candidate is blank.
 */
fun buildStartupResumeToastModel(
    savedPlaybackState: SavedPlaybackState,
    isAlreadyPlaying: Boolean = false,
): StartupResumeToastModel? {
    if (isAlreadyPlaying) return null
    if (savedPlaybackState.albumId.isBlank()) return null

    // A positive millisecond value wins over seconds. For example, positionMs 0 and
    // positionSeconds 95 give 95,000.
    val positionMs = when {
        savedPlaybackState.positionMs > 0L -> savedPlaybackState.positionMs
        savedPlaybackState.positionSeconds > 0L -> savedPlaybackState.positionSeconds * 1000L
        else -> 0L
    }
    // A negative duration is clamped to 0, which the eligibility check treats as unknown length.
    val durationMs = savedPlaybackState.durationSeconds.coerceAtLeast(0L) * 1000L
    if (!isEligibleForStartupResumeToast(positionMs = positionMs, durationMs = durationMs)) return null

    val item = savedPlaybackState.toLivesetItem() ?: return null
    // Prefer a real artist name; generic placeholders fall back to the album name, then to the artist as-is.
    val djLabel = savedPlaybackState.artistName.trim().takeIf { candidate ->
        candidate.isNotBlank() && candidate.lowercase() !in GENERIC_DJ_LABELS
    } ?: savedPlaybackState.albumName.trim().takeIf { it.isNotBlank() }
        ?: savedPlaybackState.artistName.trim().takeIf { it.isNotBlank() }
        ?: return null

    return StartupResumeToastModel(
        set = item,
        djLabel = djLabel,
        positionMs = positionMs,
        formattedTime = formatDeckTime(positionMs),
    )
}

/**
 * Builds the text directly in English; the composable uses a string resource with the same two
 * arguments instead.
 */
fun formatStartupResumeToastMessage(
    djLabel: String,
    formattedTime: String,
): String = "$djLabel is still on the turntable · $formattedTime"

fun resolveStartupResumeToastColors(
    palette: WhiteLabelColors,
): StartupResumeToastColors {
    // Both variants use yellow for the action. The light variant's transparent border makes
    // StartupResumeToastBar draw no border at all.
    return if (palette.isDark) {
        StartupResumeToastColors(
            container = palette.booth2,
            border = palette.boothLine,
            message = palette.boothInk,
            action = palette.yellow,
        )
    } else {
        StartupResumeToastColors(
            container = palette.ink,
            border = Color.Transparent,
            message = palette.onInk,
            action = palette.yellow,
        )
    }
}

@Composable
fun StartupResumeToastBar(
    model: StartupResumeToastModel,
    onResumeClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = resolveStartupResumeToastColors(LocalWhiteLabelColors.current)
    val message = stringResource(
        R.string.wl_startup_resume_toast,
        model.djLabel,
        model.formattedTime,
    )
    val actionLabel = stringResource(R.string.wl_startup_resume_action)
    // Screen readers hear the DJ label and time instead of only the short action word.
    val actionContentDescription = stringResource(
        R.string.wl_startup_resume_action_cd,
        model.djLabel,
        model.formattedTime,
    )
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 12.dp, shape = shape),
        shape = shape,
        color = colors.container,
        contentColor = colors.message,
        border = if (colors.border.alpha > 0f) BorderStroke(1.dp, colors.border) else null,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) gives the message all width left after the action. Longer text wraps to
            // two lines and is then cut with an ellipsis.
            Text(
                text = message,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
                color = colors.message,
                fontFamily = grotesk,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 17.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Box(
                modifier = Modifier
                    .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .semantics {
                        contentDescription = actionContentDescription
                    }
                    .clickable(role = Role.Button, onClick = onResumeClick)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = actionLabel,
                    color = colors.action,
                    fontFamily = mono,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * The position must be at least ten seconds and must stop short of the end. With a known duration
 * over one minute, the last minute is excluded: at 3,600,000 ms, position 3,560,000 fails because
 * it is not below 3,540,000. For shorter tracks, any position before the end passes: at 45,000 ms,
 * position 30,000 passes. A duration of 0 passes any position past the minimum.
 */
fun isEligibleForStartupResumeToast(
    positionMs: Long,
    durationMs: Long,
): Boolean {
    if (positionMs < STARTUP_RESUME_MIN_POSITION_MS) return false
    return if (durationMs > STARTUP_RESUME_TAIL_MARGIN_MS) {
        positionMs < (durationMs - STARTUP_RESUME_TAIL_MARGIN_MS)
    } else if (durationMs > 0L) {
        positionMs < durationMs
    } else {
        true
    }
}
