package com.example.beatmonkey.crystal.ui

/**
 * Timings, copy and geometry used by the white label splash screen.
 */
object WhiteLabelSplashSpec {

    // ─── Sequence timings ───────────────────────────────────────────
    /** Time until the tone arm starts lowering onto the vinyl. */
    const val TONEARM_DELAY_MS = 1000L

    /** Duration of the needle drop animation. */
    const val TONEARM_DURATION_MS = 1000

    /** Time until the stamp logo appears. */
    const val STAMP_DELAY_MS = 2200L

    /** Time until the wordmark appears. */
    const val WORDMARK_DELAY_MS = 1600L

    /** Total time the splash stays on-screen before auto-advancing. */
    const val AUTO_ADVANCE_MS = 4200L

    // ─── Geometry and glow ──────────────────────────────────────────
    /** Vinyl label diameter as fraction of the rendered square. */
    const val LABEL_DIAMETER_RATIO = 0.56f

    /** Alpha of the glow layered beneath the vinyl. */
    const val GLOW_ALPHA = 0.28f

    /** Tone-arm rotation degrees when at rest (off the platter). */
    const val TONEARM_START_DEG = -28f

    /** Tone-arm rotation degrees once seated on the platter. */
    const val TONEARM_END_DEG = 4f

    // ─── Vinyl motion ───────────────────────────────────────────────
    /** One full spin of the vinyl, in milliseconds. */
    const val SPIN_CYCLE_MS = 2600

    /** Vinyl "drop" animation duration. */
    const val DROP_DURATION_MS = 750

    /** Edge-text body that wraps the inner seal label. */
    const val SEAL_RING_TEXT = "BEATMONKEY · SINCE 2024 · BEATMONKEY · SINCE 2024 · "
}
