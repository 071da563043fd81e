/*
 * Picks the bio button label from expandedBio: "Minder" while it is true, otherwise "Lees meer".
 * Nothing here writes the state, but reading .value makes the label recompose whenever someone
 * else flips it.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/** Label van "Lees meer" / "Minder" bio-knop. */
@Composable
fun RowScope.BioToggleLabel(
    colors: WhiteLabelColors,
    expandedBio: MutableState<Boolean>,
) {
    androidx.compose.material3.Text(
        text = if (expandedBio.value) "Minder" else "Lees meer",
        style = WLType.bodyBold.copy(fontSize = 13.sp),
        color = colors.blue,
    )
}
