/*
 * Defines fixed Compose text styles by role, each pairing one of the theme's font families with sp
 * sizes; callers apply these constants directly.
 */
package com.example.beatmonkey.crystal.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Semantic type-role styles. Families come from the theme's [stamp], [mono],
 * [marker] and [grotesk] font families.
 */
object WLType {
    /**
     * Line height equals font size (21 sp over 21 sp), so wrapped lines sit with no extra leading;
     * ScreenTitle and NowTrack follow the same rule.
     */
    val sectionHeader = TextStyle(fontFamily = stamp, fontSize = 21.sp, lineHeight = 21.sp)
    val screenTitle = TextStyle(fontFamily = stamp, fontSize = 26.sp, lineHeight = 26.sp)

    /** Hero track title. */
    val hero = TextStyle(fontFamily = stamp, fontSize = 30.sp, lineHeight = 29.sp)

    /** "Now playing" display title. */
    val nowTrack = TextStyle(fontFamily = stamp, fontSize = 25.sp, lineHeight = 25.sp)

    /** Mono micro-label. */
    val kicker = TextStyle(fontFamily = mono, fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)

    /** Mono timecode. */
    val timecode = TextStyle(fontFamily = mono, fontSize = 12.sp, fontWeight = FontWeight.Bold)

    /** Tiny mono catalog number on labels. */
    val catNo = TextStyle(fontFamily = mono, fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.sp)

    /** Marker handwriting. */
    val handwritten = TextStyle(fontFamily = marker, fontSize = 22.sp, lineHeight = 23.sp)
    /**
     * Unlike Handwritten, no lineHeight is set, so spacing comes from any style merged in or the
     * platform default.
     */
    val handwrittenId = TextStyle(fontFamily = marker, fontSize = 30.sp)

    /** Grotesk body. */
    val body = TextStyle(fontFamily = grotesk, fontSize = 14.sp)
    /**
     * Same family and size as Body, so switching between the two changes only stroke weight, not
     * size.
     */
    val bodyBold = TextStyle(fontFamily = grotesk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    val small = TextStyle(fontFamily = grotesk, fontSize = 12.sp)
    val bodySmall = small
    val bodyMedium = body
    /** Compact bold label for small pill buttons. */
    val bubble = TextStyle(fontFamily = grotesk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
