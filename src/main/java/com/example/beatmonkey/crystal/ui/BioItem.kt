/*
 * Renders a DJ's biography as a rounded, bordered card with a heading, the trimmed bio text and,
 * for long bios, a text button that flips an expanded flag. The flag lives in remembered Compose
 * state and sets the text's line limit, so each tap recomposes the card between its collapsed and
 * full views.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.data.DJDetailResponse
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/** Erweiterbare Bio-Karte — auf 6 Zeilen gekürzt, Umschalter erst ab mehr als 250 Zeichen. */
private class BioItem(
    private val djDetail: DJDetailResponse,
    private val colors: WhiteLabelColors,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Starts collapsed, and remember keeps the flag across recompositions of this call, so the
        // redraw a tap triggers doesn't reset it.
        val bioExpandedState = remember { mutableStateOf(false) }
        var bioExpanded by bioExpandedState
        // Trimming first means surrounding whitespace neither shows in the card nor counts toward
        // the length check below: a 248-letter bio padded with five spaces still gets no toggle.
        val bioText = djDetail.bio.trim()
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = colors.card,
            border = BorderStroke(1.5.dp, colors.chipBorder),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = WL.screenPadding, vertical = 14.dp),
        ) {
            Column(Modifier
                .fillMaxWidth()
                .padding(18.dp)) {
                Text(
                    text = "BIOGRAFIE",
                    style = WLType.kicker,
                    color = colors.pinkText,
                )
                Spacer(Modifier.height(8.dp))
                // While collapsed, text past the sixth line is cut with an ellipsis, and expanding
                // raises the limit to Int.MAX_VALUE, which leaves it effectively unbounded.
                Text(
                    text = bioText,
                    style = WLType.body.copy(lineHeight = 22.sp),
                    color = colors.ink,
                    maxLines = if (bioExpanded) Int.MAX_VALUE else 6,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The check counts characters, not rendered lines, so a 251-character bio gets the
                // toggle even if it fits in six lines.
                if (bioText.length > 250) {
                    Spacer(Modifier.height(6.dp))
                    // Zero content padding removes the button's default inner padding, so the
                    // label lines up with the bio text's left edge.
                    TextButton(
                        onClick = { bioExpanded = !bioExpanded },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // The label receives the current flag on every recomposition.
                        BioToggleLabel(colors, bioExpandedState)
                    }
                }
            }
        }
    }
}

@Composable
internal fun LazyItemScope.DJDetailBio(response: DJDetailResponse, colors: WhiteLabelColors) = BioItem(response, colors)(this)
