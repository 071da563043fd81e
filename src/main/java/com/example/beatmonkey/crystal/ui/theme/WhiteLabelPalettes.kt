/*
 * Holds four built-in colour palettes as fixed `WhiteLabelColors` instances, each built
 * positionally from an integer id, a display name, a boolean, a long run of colours and a trailing
 * float. Only the palette that its own comment marks as dark passes `true` for the boolean, and it
 * also ends with 0.12f, where the light palettes end with 0.35f. Callers resolve a stored theme id
 * through `byId`, which indexes into `all`. So a palette's position in `all` must equal the id it
 * declares. Adding a palette means giving it the next id and appending it at that position.
 */
package com.example.beatmonkey.crystal.ui.theme

import androidx.compose.ui.graphics.Color

// Built-in "white label" palettes, looked up by theme id.
object WhiteLabelPalettes {

    // 0 · BeatMonkey
    val WhiteLabel = WhiteLabelColors(
        0,
        "BeatMonkey",
        false,
        Color(0xFFEEE9DF),
        Color(0xFFE4DDD0),
        Color(0xFFF7F4EE),
        Color(0xFF151311),
        Color(0xFF4A4540),
        Color(0xFF656058),
        Color(0xFFFF3D7F),
        Color(0xFFB02A58),
        Color(0xFF2B4BFF),
        Color(0xFFFFD23F),
        Color(0xFF19B36B),
        Color(0xFF0D0C0B),
        Color(0xFF191715),
        Color(0xFF26231F),
        Color(0xFF33302B),
        Color(0xFFF1ECE2),
        Color(0xFF9B958B),
        Color(0xFF3A5BFF),
        Color(0xFFFF3D7F),
        Color(0xFFFFF0C8),
        Color(0xFFEEE9DF),
        Color(0xFF151311),
        Color(0xFF151311),
        Color(0xFF151311),
        Color.Transparent,
        Color(0xFFFF3D7F),
        Color(0xFFFFFFFF),
        Color(0xFF9B958B),
        Color(0xFFF7F4EE),
        0.35f,
    )

    // 1 · Midnight Crate (dark)
    val MidnightCrate = WhiteLabelColors(
        1,
        "Midnight Crate",
        true,
        Color(0xFF101218),
        Color(0xFF171B24),
        Color(0xFF1D222E),
        Color(0xFFF2EFE9),
        Color(0xFFB4BAC7),
        Color(0xFF848B9C),
        Color(0xFFFF4D6D),
        Color(0xFFFF4D6D),
        Color(0xFF5B8CFF),
        Color(0xFFFFB830),
        Color(0xFF2EE59D),
        Color(0xFF07080C),
        Color(0xFF11141C),
        Color(0xFF1B202C),
        Color(0xFF2A3040),
        Color(0xFFF4F6FA),
        Color(0xFF8E97AA),
        Color(0xFF4D7CFF),
        Color(0xFFFF4D6D),
        Color(0xFFFFE6A3),
        Color(0xFF0D0F14),
        Color(0xFF151311),
        Color(0xFFF2EFE9).copy(alpha = 0.28f),
        Color(0xFF07080C),
        Color(0xFF232836),
        Color(0xFFFF4D6D),
        Color(0xFFFFFFFF),
        Color(0xFF8E97AA),
        Color(0xFF151923),
        0.12f,
    )

    // 2 · Berlin Concrete
    val BerlinConcrete = WhiteLabelColors(
        2,
        "Berlin Concrete",
        false,
        Color(0xFFE4E7EC),
        Color(0xFFD6DBE3),
        Color(0xFFF4F6F9),
        Color(0xFF0E1116),
        Color(0xFF3E4654),
        Color(0xFF575F6D),
        Color(0xFFFF5500),
        Color(0xFFA83800),
        Color(0xFF2448FF),
        Color(0xFFB8FF00),
        Color(0xFF00B86B),
        Color(0xFF0B0D12),
        Color(0xFF151922),
        Color(0xFF202634),
        Color(0xFF2E3648),
        Color(0xFFF2F5FA),
        Color(0xFF8D97AB),
        Color(0xFF2448FF),
        Color(0xFFB8FF00),
        Color(0xFFF4F6F9),
        Color(0xFFE4E7EC),
        Color(0xFF0E1116),
        Color(0xFF0E1116),
        Color(0xFF0E1116),
        Color.Transparent,
        Color(0xFFB8FF00),
        Color(0xFFFFFFFF),
        Color(0xFF8D97AB),
        Color(0xFFF4F6F9),
        0.35f,
    )

    // 3 · Warm Vinyl Dub
    val WarmVinylDub = WhiteLabelColors(
        3,
        "Warm Vinyl Dub",
        false,
        Color(0xFFF4EDE2),
        Color(0xFFE8DEC9),
        Color(0xFFFBF8F2),
        Color(0xFF1E1713),
        Color(0xFF5A4D43),
        Color(0xFF6B5E55),
        Color(0xFFE04F2E),
        Color(0xFFAA3C23),
        Color(0xFF0D6D65),
        Color(0xFFE5A924),
        Color(0xFF2A9D6F),
        Color(0xFF14100E),
        Color(0xFF211B18),
        Color(0xFF302823),
        Color(0xFF423730),
        Color(0xFFF5EFE6),
        Color(0xFFA89B8E),
        Color(0xFF0F7A72),
        Color(0xFFE04F2E),
        Color(0xFFF6D27B),
        Color(0xFFF4EDE2),
        Color(0xFF14100E),
        Color(0xFF1E1713),
        Color(0xFF1E1713),
        Color.Transparent,
        Color(0xFFE04F2E),
        Color(0xFFFFFFFF),
        Color(0xFFA89B8E),
        Color(0xFFFBF8F2),
        0.35f,
    )

    /**
     * List order is the lookup table for `byId`: index 0 is WhiteLabel and index 3 is
     * WarmVinylDub, matching the first constructor argument of each palette. Reordering the list,
     * or inserting a palette anywhere but the end, would silently map saved ids to different
     * palettes.
     */
    val all: List<WhiteLabelColors> = listOf(WhiteLabel, MidnightCrate, BerlinConcrete, WarmVinylDub)

    /**
     * Clamps the id into 0..lastIndex before indexing, so every Int resolves to some palette. An
     * out-of-range id snaps to the nearest end rather than to a default. For example, themeId 7
     * becomes coerceIn(0, 3) = 3, giving WarmVinylDub, while -2 becomes 0, giving WhiteLabel.
     */
    fun byId(themeId: Int): WhiteLabelColors =
        all.getOrNull(themeId.coerceIn(0, all.lastIndex)) ?: WhiteLabel
}
