/*
 * Supplies the app's Compose theming: the active palette as a composition local, the font
 * families, and a mapping from Material typography roles to the app's text styles.
 * `WhiteLabelTheme` resolves a palette from an id, optionally sets the status bar icon colour, and
 * then provides that palette both as `LocalWhiteLabelColors` and as a Material colour scheme.
 * `WhiteLabelBoothTheme` takes the palette from the enclosing theme unless one is passed in, and
 * maps its booth colours onto an always-dark scheme. Both wrap `content`, so Material components
 * and direct palette reads see the same colours.
 */
package com.example.beatmonkey.crystal.ui.theme

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowCompat
import com.example.beatmonkey.crystal.R

/**
 * Active palette. Defaults to the White Label palette when no provider is present.
 */
val LocalWhiteLabelColors = staticCompositionLocalOf { WhiteLabelPalettes.WhiteLabel }

/**
 * Fonts declared without a weight register as normal weight. In Compose, a request for a weight
 * with no exact match falls back to the nearest weight listed.
 */
val stamp = FontFamily(Font(R.font.archivo_black))
val grotesk = FontFamily(
    Font(R.font.space_grotesk, FontWeight.Normal),
    Font(R.font.space_grotesk, FontWeight.Medium),
    Font(R.font.space_grotesk, FontWeight.SemiBold),
    Font(R.font.space_grotesk, FontWeight.Bold),
)
val mono = FontFamily(Font(R.font.space_mono_bold, FontWeight.Bold))
val marker = FontFamily(Font(R.font.permanent_marker))

/**
 * Material roles not named here keep Material's default styles. Both `bodyLarge` and `bodyMedium`
 * resolve to the same body style.
 */
private val WhiteLabelTypography = Typography(
    displayLarge = WLType.hero,
    headlineLarge = WLType.screenTitle,
    headlineMedium = WLType.sectionHeader,
    titleLarge = WLType.nowTrack,
    bodyLarge = WLType.body,
    bodyMedium = WLType.body,
    bodySmall = WLType.small,
    labelLarge = WLType.bodyBold,
    labelMedium = WLType.timecode,
    labelSmall = WLType.kicker,
)

/**
 * Both branches pass the same arguments. `isDark` only changes which defaults fill the roles left
 * out, such as error and the container colours.
 */
private fun WhiteLabelColors.toMaterialColorScheme(): ColorScheme =
    if (isDark) {
        darkColorScheme(
            primary = ink,
            onPrimary = onInk,
            secondary = pink,
            onSecondary = onAccent,
            tertiary = blue,
            background = paper,
            onBackground = ink,
            surface = card,
            onSurface = ink,
            surfaceVariant = paper2,
            onSurfaceVariant = ink2,
            outline = chipBorder,
        )
    } else {
        lightColorScheme(
            primary = ink,
            onPrimary = onInk,
            secondary = pink,
            onSecondary = onAccent,
            tertiary = blue,
            background = paper,
            onBackground = ink,
            surface = card,
            onSurface = ink,
            surfaceVariant = paper2,
            onSurfaceVariant = ink2,
            outline = chipBorder,
        )
    }

/**
 * Always dark, whatever `isDark` says. Tertiary is yellow here, where the normal scheme uses blue.
 */
private fun WhiteLabelColors.toBoothColorScheme(): ColorScheme = darkColorScheme(
    primary = boothInk,
    onPrimary = booth,
    secondary = pink,
    onSecondary = onAccent,
    tertiary = yellow,
    background = booth,
    onBackground = boothInk,
    surface = booth2,
    onSurface = boothInk,
    surfaceVariant = booth3,
    onSurfaceVariant = boothInk2,
    outline = boothLine,
)

/**
 * Installs the palette and the White Label typography. When [syncStatusBar] is true, the status bar
 * icons follow [WhiteLabelColors.isDark].
 */
@Composable
fun WhiteLabelTheme(
    paletteId: Int = 0,
    syncStatusBar: Boolean = false,
    // Material's dynamic colour has no place here: the White Label palettes are fixed.
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colors = WhiteLabelPalettes.byId(paletteId)
    val view = LocalView.current
    // Edit mode (IDE previews) has no real window, so the status bar step is skipped. `SideEffect`
    // runs after every successful recomposition, so the icons follow palette changes.
    if (syncStatusBar && !view.isInEditMode) {
        SideEffect {
            // If the view's context is not an `Activity`, nothing is changed.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            WindowCompat.getInsetsController(window, view).apply {
                // A dark palette turns this off, which gives light icons on a dark bar.
                isAppearanceLightStatusBars = !colors.isDark
            }
        }
    }
    CompositionLocalProvider(LocalWhiteLabelColors provides colors) {
        MaterialTheme(
            colorScheme = colors.toMaterialColorScheme(),
            typography = WhiteLabelTypography,
            content = content,
        )
    }
}

/** Applies the fixed-dark Booth color scheme with the White Label typography. */
@Composable
fun WhiteLabelBoothTheme(
    colors: WhiteLabelColors = LocalWhiteLabelColors.current,
    content: @Composable () -> Unit,
) {
    // No status bar handling here, unlike `WhiteLabelTheme`.
    CompositionLocalProvider(LocalWhiteLabelColors provides colors) {
        MaterialTheme(
            colorScheme = colors.toBoothColorScheme(),
            typography = WhiteLabelTypography,
            content = content,
        )
    }
}
