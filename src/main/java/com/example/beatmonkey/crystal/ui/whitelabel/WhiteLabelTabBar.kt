/*
 * Draws the app's bottom navigation bar, one equal-width cell per WhiteLabelTab, each with a
 * hand-drawn icon and a caption. WhiteLabelTabBar reads its colours from LocalWhiteLabelColors and
 * loops over the enum entries. For each tab, TabIcon picks one of four DrawScope painters, which
 * lay out lines on a 24-unit grid scaled to the canvas. The bar keeps no state of its own: the
 * caller passes in the selected tab and the badge count, and taps go back out through
 * onTabSelected.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.grotesk
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.mono

/**
 * Bottom tab bar: one cell per [WhiteLabelTab] with an icon and a caption. The selected
 * tab gets a top indicator; the record bag shows a pink count badge when
 * [recordBagBadgeCount] is positive.
 */
@Composable
fun WhiteLabelTabBar(
    selectedTab: WhiteLabelTab,
    onTabSelected: (WhiteLabelTab) -> Unit,
    recordBagBadgeCount: Int = 0,
    modifier: Modifier = Modifier,
) {
    // Colours come from the composition local, so the bar restyles with whatever palette the theme
    // provides.
    val colors = LocalWhiteLabelColors.current

    Surface(
        color = colors.tabBarBg,
        modifier = modifier.fillMaxWidth(),
    ) {
        // The padding is applied inside the Surface, so the background extends under the system
        // navigation bar while the tabs sit above it.
        Column(modifier = Modifier.navigationBarsPadding()) {
            // A transparent divider colour skips the divider entirely rather than drawing an
            // invisible 1dp line, so the bar does not grow by a pixel row.
            if (colors.tabBarTopDivider != Color.Transparent) {
                HorizontalDivider(
                    thickness = 1.dp,
                    color = colors.tabBarTopDivider,
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(WL.tabBarHeight),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cells follow enum declaration order, so adding an entry adds a cell, and the
                // when in TabIcon must also gain a branch for it.
                WhiteLabelTab.entries.forEach { tab ->
                    val selected = tab == selectedTab
                    // stringResource is composable and runs for every tab on each recomposition,
                    // so captions follow configuration changes such as locale.
                    val label = stringResource(tab.labelRes)
                    // One colour is computed per tab and shared by the icon and the caption, so
                    // both change together on selection.
                    val iconColor = if (selected) {
                        colors.tabBarSelected
                    } else {
                        colors.tabBarUnselected
                    }
                    // weight(1f) splits the row width equally among the tabs. The semantics flag
                    // and Role.Tab expose the selection to accessibility services. Tapping the
                    // already selected tab still calls onTabSelected.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .defaultMinSize(minHeight = WL.touchMin)
                            .semantics { this.selected = selected }
                            .clickable(
                                role = Role.Tab,
                                onClick = { onTabSelected(tab) },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Subtle top active indicator for the focused tab (structural position cue).
                        if (selected) {
                            // The indicator is 40% of the cell width and 3dp tall. Only its bottom
                            // corners are rounded, so it appears to hang from the top edge of the
                            // cell.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopCenter)
                                    .fillMaxWidth(0.4f)
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(bottomStart = 3.dp, bottomEnd = 3.dp))
                                    .background(colors.tabBarIndicator),
                            )
                        }
                        // Icon, spacer and caption are stacked and centred as one block within the
                        // full-height cell.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            // TopEnd alignment anchors the badge at the icon's top-right corner
                            // before its offset is applied.
                            Box(contentAlignment = Alignment.TopEnd) {
                                TabIcon(
                                    tab = tab,
                                    color = iconColor,
                                    modifier = Modifier.size(22.dp),
                                )
                                // Record bag count badge: pink fill with on-accent text.
                                if (tab == WhiteLabelTab.RECORD_BAG && recordBagBadgeCount > 0) {
                                    // offset moves the badge 10dp right and 4dp up without
                                    // changing layout, so the icon and caption do not shift when
                                    // the badge appears. The 15dp minimum with 8dp corners gives a
                                    // round badge for one digit, and the horizontal padding widens
                                    // it into a pill for longer counts.
                                    Box(
                                        modifier = Modifier
                                            .offset(x = 10.dp, y = (-4).dp)
                                            .defaultMinSize(minWidth = 15.dp, minHeight = 15.dp)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(colors.pink)
                                            .padding(horizontal = 3.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The count is shown as is, with no cap: 120 renders as
                                        // "120" and widens the badge.
                                        Text(
                                            text = recordBagBadgeCount.toString(),
                                            color = colors.onAccent,
                                            fontSize = 9.sp,
                                            fontFamily = mono,
                                            fontWeight = FontWeight.Bold,
                                            lineHeight = 12.sp,
                                        )
                                    }
                                }
                            }
                            Spacer(modifier = Modifier.height(2.dp))
                            // One line with an ellipsis keeps long captions from wrapping and
                            // pushing the icon upward in the fixed-height row.
                            Text(
                                text = label,
                                color = iconColor,
                                fontSize = 10.5.sp,
                                fontFamily = grotesk,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 0.3.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A line-art glyph per tab, drawn on a 24-unit grid scaled to the canvas:
 * DIG -> an open crate with record sleeves; CATALOGUE -> bulleted rows;
 * RECORD BAG -> a record case with a handle; STUDIO -> a mixer with faders.
 */
@Composable
private fun TabIcon(tab: WhiteLabelTab, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // size.minDimension keeps the drawing square on a non-square canvas, anchored at the
        // top-left.
        val s = size.minDimension
        // The stroke is 2 grid units wide: on a 66px canvas, (2/24) × 66 = 5.5px.
        val stroke = Stroke(width = (2f / 24f) * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (tab) {
            WhiteLabelTab.DIG -> drawDigCrateIcon(color, stroke)
            WhiteLabelTab.CATALOGUE -> drawCatalogueIcon(color, stroke)
            WhiteLabelTab.RECORD_BAG -> drawRecordBagIcon(color, stroke)
            WhiteLabelTab.STUDIO -> drawStudioIcon(color, stroke)
        }
    }
}

/** DIG CRATE → an open crate with three record sleeves standing inside. */
private fun DrawScope.drawDigCrateIcon(color: Color, stroke: Stroke) {
    val s = size.minDimension
    // u converts grid units to pixels; with s = 48px, u(4) = 8px and u(20) = 40px.
    fun u(v: Float) = v * (s / 24f)
    // A trapezoid that is 16 units wide at the rim (x 4 to 20) and narrows to 13 units at the base
    // (x 5.5 to 18.5).
    val crate = Path().apply {
        moveTo(u(4f), u(10f))
        lineTo(u(20f), u(10f))
        lineTo(u(18.5f), u(20f))
        lineTo(u(5.5f), u(20f))
        close()
    }
    drawPath(crate, color, style = stroke)
    // Each sleeve starts with moveTo, so the three outlines stay separate. Each rises from the rim
    // at y = 10 to a different top (5, 3, 6), giving a staggered look.
    val sleeves = Path().apply {
        moveTo(u(7f), u(10f)); lineTo(u(7f), u(5f)); lineTo(u(10f), u(5f)); lineTo(u(10f), u(10f))
        moveTo(u(11f), u(10f)); lineTo(u(11f), u(3f)); lineTo(u(14f), u(3f)); lineTo(u(14f), u(10f))
        moveTo(u(15f), u(10f)); lineTo(u(15f), u(6f)); lineTo(u(18f), u(6f)); lineTo(u(18f), u(10f))
    }
    // The sleeves are drawn after the crate, in the same colour and stroke.
    drawPath(sleeves, color, style = stroke)
}

/** CATALOGUE → three rows, each a short bullet followed by a long line. */
private fun DrawScope.drawCatalogueIcon(color: Color, stroke: Stroke) {
    val s = size.minDimension
    fun u(v: Float) = v * (s / 24f)
    // These are three evenly spaced rows at y = 6, 12 and 18 on the grid.
    listOf(6f, 12f, 18f).forEach { y ->
        drawLine(color, Offset(u(3f), u(y)), Offset(u(4f), u(y)), stroke.width, StrokeCap.Round)
        drawLine(color, Offset(u(8f), u(y)), Offset(u(21f), u(y)), stroke.width, StrokeCap.Round)
    }
}

/** RECORD BAG → a record case: rounded body, handle on top, a ring in the middle. */
private fun DrawScope.drawRecordBagIcon(color: Color, stroke: Stroke) {
    val s = size.minDimension
    fun u(v: Float) = v * (s / 24f)
    // The body spans x 3 to 21 and y 7 to 21, with 2-unit corner radii.
    drawRoundRect(
        color = color,
        topLeft = Offset(u(3f), u(7f)),
        size = Size(u(18f), u(14f)),
        cornerRadius = CornerRadius(u(2f), u(2f)),
        style = stroke,
    )
    // The handle is an open path that rises from the body's top edge at y = 7 to a bar at y = 4.
    val handle = Path().apply {
        moveTo(u(8f), u(7f)); lineTo(u(8f), u(4f)); lineTo(u(16f), u(4f)); lineTo(u(16f), u(7f))
    }
    drawPath(handle, color, style = stroke)
    // The ring is centred at (12, 14), the middle of the body, since 7 + 14 / 2 = 14.
    drawCircle(color, radius = u(3f), center = Offset(u(12f), u(14f)), style = stroke)
}

/** STUDIO → a mixing console: faders whose knobs sit at different heights. */
private fun DrawScope.drawStudioIcon(color: Color, stroke: Stroke) {
    val s = size.minDimension
    fun u(v: Float) = v * (s / 24f)
    // Each fader: a lower track from the bottom up to lowerTop, an upper track from
    // upperBottom to the top, and a horizontal knob at knobY.
    fun fader(x: Float, lowerTop: Float, upperBottom: Float, knobY: Float) {
        drawLine(color, Offset(u(x), u(21f)), Offset(u(x), u(lowerTop)), stroke.width, StrokeCap.Round)
        drawLine(color, Offset(u(x), u(upperBottom)), Offset(u(x), u(3f)), stroke.width, StrokeCap.Round)
        drawLine(color, Offset(u(x - 3f), u(knobY)), Offset(u(x + 3f), u(knobY)), stroke.width, StrokeCap.Round)
    }
    // The gap is at 10 to 14, with the knob on its lower edge at 14.
    fader(4f, 14f, 10f, 14f)
    // The gap is at 8 to 12, with the knob on its upper edge at 8, so the middle fader looks
    // raised.
    fader(12f, 12f, 8f, 8f)
    // The gap is at 12 to 16, with the knob at 16, the lowest of the three; it spans x 17 to 23,
    // inside the 24-unit grid.
    fader(20f, 16f, 12f, 16f)
}
