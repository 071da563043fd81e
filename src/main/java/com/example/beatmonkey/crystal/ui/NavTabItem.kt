package com.example.beatmonkey.crystal.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One navigation tab's label and icon; equality compares both values.
 */
data class NavTabItem(val title: String, val icon: ImageVector)
