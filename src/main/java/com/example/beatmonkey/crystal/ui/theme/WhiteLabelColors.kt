package com.example.beatmonkey.crystal.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 화이트레이블 테마 하나의 색 팔레트.
 */
data class WhiteLabelColors(
    // ── 식별 ──
    val id: Int,
    val name: String,
    val isDark: Boolean,

    // ── 페이퍼 톤 ──
    val paper: Color,
    val paper2: Color,
    val card: Color,

    // ── 잉크 ──
    val ink: Color,
    val ink2: Color,
    val ink3: Color,

    // ── 강조 ──
    val pink: Color,
    val pinkText: Color,
    val blue: Color,
    val yellow: Color,
    val green: Color,

    // ── 부스 면 ──
    val booth: Color,
    val booth2: Color,
    val booth3: Color,
    val boothLine: Color,
    val boothInk: Color,
    val boothInk2: Color,

    // ── 파형 세 밴드 ──
    val waveLow: Color,
    val waveMid: Color,
    val waveHigh: Color,

    // ── ON-색 페어링 ──
    val onInk: Color,
    val onAccent: Color,

    // ── 보더 ──
    val chipBorder: Color,

    // ── TabBar ──
    val tabBarBg: Color,
    val tabBarTopDivider: Color,
    val tabBarIndicator: Color,
    val tabBarSelected: Color,
    val tabBarUnselected: Color,

    // ── Sheet ──
    val sheetBg: Color,

    // ── Paper-grain 오버레이 알파 ──
    val grainAlpha: Float,
)
