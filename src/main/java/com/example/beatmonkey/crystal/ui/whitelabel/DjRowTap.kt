/*
 * Builds the click handler for one DJ row. The returned lambda checks selection mode when it runs,
 * not when it is built.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.DJSummary

// ── CatalogueDjsTab ───────────────────────────────────────────────────────────
//
// Tap toggles the row's selection while selection mode is active; otherwise
// calls onDjClick(dj_name) for navigation.

fun DjRowTap(
            key: String,
            isSelected: Boolean,
            dj: DJSummary,
            onDjClick: (String) -> Unit,
            isDjSelectionMode: MutableState<Boolean>,
            selectedDjKeys: MutableState<Set<String>>,
        ): () -> Unit = {
            if (isDjSelectionMode.value) {
                // The toggle follows the isSelected value captured when the handler was built, not
                // a fresh look at the set. Set minus or plus leave the set unchanged when the key
                // is already absent or already present.
                selectedDjKeys.value = if (isSelected) {
                    selectedDjKeys.value - key
                } else {
                    selectedDjKeys.value + key
                }
            } else {
                // Blank names are not navigable.
                val canonicalName = safeNullableString(dj.dj_name)
                if (canonicalName.isNotBlank()) onDjClick(canonicalName)
            }
        }
