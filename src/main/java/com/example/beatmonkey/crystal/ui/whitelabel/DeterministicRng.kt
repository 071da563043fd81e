/*
 * Yields repeatable floats from 0 to 1 from a string seed.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/**
 * Tiny LCG seeded from a string — the same seed always gives the same sequence.
 */
internal class DeterministicRng(seed: String) {
    private var state: Long = deterministicHash(seed).toLong().coerceAtLeast(1L)
    fun nextFloat(): Float {
        // Masking to 32 bits keeps state non-negative and the double quotient below 1.
        state = (state * 1664525L + 1013904223L) and 0xFFFFFFFFL
        return (state / 4294967296.0).toFloat()
    }
}
