/*
 * Builds the header item of a set's detail list: the uppercased DJ name with a pink underline bar,
 * a wrapping row of festival pills, and an optional misfile note. Taps on the name and the pills
 * go out through the onDjClick and onOpenFestivalCatalogue callbacks. The note's action only sets
 * showRefileSheet to true, so the caller that owns that state decides what the flag opens.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

import java.util.Locale

/**
 * LazyColumn item — DJ name (always present) + festival pills +
 * misfile note (conditional).
 */
@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.SetDetailDjHeaderItem(
    colors: WhiteLabelColors,
    crateItem: CrateItem,
    effectiveFestival: String?,
    misfileSubstring: String?,
    primaryDjName: String,
    addedRelativeLabel: String?,
    onDjClick: (String) -> Unit,
    onOpenFestivalCatalogue: (String) -> Unit,
    showRefileSheet: MutableState<Boolean>,
) {
    // Stacks name block, pill row and note at the start edge, with the shared screen padding on
    // the sides.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = WL.screenPadding, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Pink bar below the DJ name serves as the underline instead of
        // a text decoration.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .clickable(role = Role.Button) { onDjClick(primaryDjName) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Shows crateItem.dj, but a tap reports primaryDjName to onDjClick, so the shown text
            // and the value passed on can differ.
            Text(
                text = crateItem.dj.uppercase(Locale.ROOT),
                color = colors.ink,
                style = WLType.hero.copy(fontSize = 28.sp, lineHeight = 30.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The clip and clickable sit on the inner Column, so the tap target and its rounded
            // ripple cover both the name and the bar below it.
            Spacer(Modifier.height(3.dp))
            // The bar spans 72% of the name block's width, not of the text itself, so its length
            // stays the same for short and long names.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.72f)
                    .height(3.dp)
                    .background(colors.pink),
            )
        }
        Spacer(Modifier.height(8.dp))
        // FlowRow wraps the pills onto extra lines when they don't fit, keeping 6.dp between pills
        // on a line.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            SetDetailFestivalPills(
                colors = colors,
                effectiveFestival = effectiveFestival,
                crateItem = crateItem,
                addedRelativeLabel = addedRelativeLabel,
                onOpenFestivalCatalogue = onOpenFestivalCatalogue,
            )
        }
        // Both conditions must hold: a non-null misfileSubstring with a null or blank festival
        // shows nothing.
        if (misfileSubstring != null) {
            // The misfile note is only shown when an effective festival is known.
            val shownFestival = effectiveFestival
            // isNullOrBlank also rejects whitespace-only names, so a festival of "  " hides the
            // note as a null one would.
            if (!shownFestival.isNullOrBlank()) {
                Spacer(Modifier.height(10.dp))
                // The festival name and misfile text fill the string resource's two format
                // arguments in that order.
                SetNoteCard(
                    colors.pink,
                    message = stringResource(
                        R.string.wl_set_misfiled_note,
                        shownFestival,
                        misfileSubstring,
                    ),
                    actionLabel = stringResource(R.string.wl_set_misfiled_action),
                    onAction = { showRefileSheet.value = true },
                )
            }
        }
    }
}
