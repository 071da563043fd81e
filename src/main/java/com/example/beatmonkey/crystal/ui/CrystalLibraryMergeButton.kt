/*
 * Draws a pink, shadowed merge button inside an animated-visibility region and sets up shared
 * merge state on click. The three MutableState holders are shared with whatever observes them. A
 * click reads the current DJ selection, takes its first entry as the merge target and then raises
 * the dialog flag, so the target is already set when the dialog opens.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.ui.theme.crystalPink

internal class CrystalLibraryMergeButton(
    val selectedDjs: MutableState<Set<DJSummary>>,
    val selectedTargetDj: MutableState<DJSummary?>,
    val showMergeDialog: MutableState<Boolean>,
) {
    /**
     * As an extension on AnimatedVisibilityScope, this can only be invoked from inside an
     * AnimatedVisibility content block.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Preselects the first selected DJ as merge target and opens the merge dialog
        val onClick = remember {
            {
                // firstOrNull yields null when nothing is selected, so the dialog can open with no
                // target. Which DJ counts as first follows the set's iteration order.
                val first = selectedDjs.value.firstOrNull()
                selectedTargetDj.value = first
                showMergeDialog.value = true
            }
        }
        val shape = RoundedCornerShape(14.dp)
        val colors = ButtonDefaults.buttonColors(
            containerColor = crystalPink,
        )
        val contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
        // The shadow repeats the button's 14 dp corner radius so the glow follows the rounded
        // outline.
        val modifier = Modifier.shadow(
            elevation = 8.dp,
            shape = RoundedCornerShape(14.dp),
            spotColor = crystalPink,
        )
        Button(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            colors = colors,
            contentPadding = contentPadding,
            content = { CrystalLibraryMergeButtonLabel() },
        )
    }
}
