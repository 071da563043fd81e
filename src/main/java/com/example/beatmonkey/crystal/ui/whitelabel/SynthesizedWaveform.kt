/*
 * Holds three parallel per-bucket band arrays.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/** Synthesized waveform data split into low, mid and high bands. */
data class SynthesizedWaveform(
    val low: FloatArray,
    val mid: FloatArray,
    val high: FloatArray,
) {
    /**
     * Read from the low band only; mid and high sizes go unchecked.
     */
    val bucketCount: Int get() = low.size
}
