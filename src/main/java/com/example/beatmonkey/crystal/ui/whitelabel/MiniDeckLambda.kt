/*
 * Stores every argument of miniDeckBody, including the changed and defaults masks. This lets the
 * same call run again later with a new composer through the Function2<Composer, Int, Unit>
 * interface.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TracklistResponse

class MiniDeckLambda(
    val item: LivesetItem,
    val tracklist: TracklistResponse?,
    val primaryFlag: Boolean,
    val primaryValue: Long,
    val secondaryValue: Long,
    val onPrimaryClick: () -> Unit,
    val onSecondaryClick: () -> Unit,
    val onTertiaryClick: () -> Unit,
    val secondaryFlag: Boolean,
    val label: String?,
    val tertiaryFlag: Boolean,
    val primaryText: String,
    val secondaryText: String,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : @Composable () -> Unit {
    /**
     * Each call passes on the stored arguments unchanged, so a repeated call renders the same
     * item, texts and callbacks as the first one.
     */
    @Composable
    override fun invoke() {
        MiniDeck(
            item,
            tracklist,
            primaryFlag,
            primaryValue,
            secondaryValue,
            onPrimaryClick,
            onSecondaryClick,
            onTertiaryClick,
            secondaryFlag,
            label,
            tertiaryFlag,
            primaryText,
            secondaryText,
            modifier,
        )
    }
}
