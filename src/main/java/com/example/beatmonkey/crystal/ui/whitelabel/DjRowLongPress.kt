/*
 * Builds the long-press handler for a DJ row. Outside selection mode it turns the mode on; inside
 * it, it toggles the key just as a tap does.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.MutableState

fun DjRowLongPress(
            key: String,
            isSelected: Boolean,
            isDjSelectionMode: MutableState<Boolean>,
            selectedDjKeys: MutableState<Set<String>>,
        ): () -> Unit = {
            if (!isDjSelectionMode.value) {
                isDjSelectionMode.value = true
                // setOf replaces any leftover keys, so a long press always starts a new selection
                // holding only this row.
                selectedDjKeys.value = setOf(key)
            } else {
                selectedDjKeys.value = if (isSelected) {
                    selectedDjKeys.value - key
                } else {
                    selectedDjKeys.value + key
                }
            }
        }
