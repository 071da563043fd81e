/*
 * Defines fixed Compose text styles by role, each pairing one of the theme's font families with sp
 * sizes; callers apply these constants directly.
 */
package com.example.beatmonkey.crystal.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Semantic type-role styles. Families come from the theme's [Stamp], [Mono],
 * [Marker] and [Grotesk] font families.
 */
object WLType {
    /**
     * Line height equals font size (21 sp over 21 sp), so wrapped lines sit with no extra leading;
     * ScreenTitle and NowTrack follow the same rule.
     */
    val SectionHeader = TextStyle(fontFamily = Stamp, fontSize = 21.sp, lineHeight = 21.sp)
    val ScreenTitle = TextStyle(fontFamily = Stamp, fontSize = 26.sp, lineHeight = 26.sp)

    /** Hero track title. */
    val Hero = TextStyle(fontFamily = Stamp, fontSize = 30.sp, lineHeight = 29.sp)

    /** "Now playing" display title. */
    val NowTrack = TextStyle(fontFamily = Stamp, fontSize = 25.sp, lineHeight = 25.sp)

    /** Mono micro-label. */
    val Kicker = TextStyle(fontFamily = Mono, fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)

    /** Mono timecode. */
    val Timecode = TextStyle(fontFamily = Mono, fontSize = 12.sp, fontWeight = FontWeight.Bold)

    /** Tiny mono catalog number on labels. */
    val CatNo = TextStyle(fontFamily = Mono, fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.sp)

    /** Marker handwriting. */
    val Handwritten = TextStyle(fontFamily = Marker, fontSize = 22.sp, lineHeight = 23.sp)
    /**
     * Unlike Handwritten, no lineHeight is set, so spacing comes from any style merged in or the
     * platform default.
     */
    val HandwrittenId = TextStyle(fontFamily = Marker, fontSize = 30.sp)

    /** Grotesk body. */
    val Body = TextStyle(fontFamily = Grotesk, fontSize = 14.sp)
    /**
     * Same family and size as Body, so switching between the two changes only stroke weight, not
     * size.
     */
    val BodyBold = TextStyle(fontFamily = Grotesk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    val Small = TextStyle(fontFamily = Grotesk, fontSize = 12.sp)
}
