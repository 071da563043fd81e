/*
 * Media the server stand-in generates: WAV audio (PCM 16-bit, 8 kHz mono; a tone per track of the set's tracklist, so
 * each cue is audible) of a song's length, and small PNG images (cover art, DJ pictures) coloured from their id.
 */
package com.example.beatmonkey.crystal.stubs.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

object Media {
    const val RATE = 8000
    private const val HEADER = 44

    fun wavLength(seconds: Int): Long = HEADER + seconds.toLong() * RATE * 2

    /**
     * Writes bytes [from]..[to] of the WAV of a song that lasts [seconds] and starts [offset] seconds into its set;
     * [toneAt] gives the tone index for a time in the set.
     */
    fun writeWav(seconds: Int, offset: Int, toneAt: (Int) -> Int, from: Long, to: Long, out: OutputStream) {
        val header = wavHeader(seconds)
        val buf = ByteArray(64 * 1024)
        var n = 0
        var pos = from
        var sample = Int.MIN_VALUE
        while (pos <= to) {
            buf[n++] = if (pos < HEADER) header[pos.toInt()] else {
                val i = (pos - HEADER) / 2
                if (pos == from || (pos - HEADER) % 2 == 0L) {
                    val t = i.toDouble() / RATE
                    sample = (sin(2 * PI * 220.0 * 2.0.pow(toneAt(offset + t.toInt()) % 12 / 4.0) * t) * 8000).toInt()
                }
                if ((pos - HEADER) % 2 == 0L) (sample and 0xff).toByte() else (sample shr 8 and 0xff).toByte()
            }
            if (n == buf.size) { out.write(buf, 0, n); n = 0 }
            pos++
        }
        out.write(buf, 0, n)
    }

    /** Recognises a clip of this audio (a WAV such as [writeWav] gives): its tone index, from the zero crossings of its samples. */
    fun toneOf(clip: ByteArray): Int? {
        if (clip.size < HEADER + RATE || String(clip, 0, 4, Charsets.ISO_8859_1) != "RIFF") return null
        val s = java.nio.ByteBuffer.wrap(clip, HEADER, clip.size - HEADER).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val samples = ShortArray(s.remaining()).also { s.get(it) }
        val hz = (1 until samples.size).count { (samples[it - 1] < 0) != (samples[it] < 0) } / 2.0 * RATE / samples.size
        return Math.round(4 * kotlin.math.log2(hz / 220.0)).toInt().mod(12)
    }

    private fun wavHeader(seconds: Int): ByteArray {
        val data = seconds * RATE * 2
        val b = java.nio.ByteBuffer.allocate(HEADER).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        return b.array()
    }

    /** A [size]x[size] PNG: a colour of the id's hash with a lighter square in the middle. */
    fun png(id: String, size: Int): ByteArray {
        val s = size.coerceIn(8, 512)
        val h = md5Hex(id)
        val rgb = IntArray(3) { h.substring(it * 2, it * 2 + 2).toInt(16) }
        val raw = ByteArrayOutputStream()
        for (y in 0 until s) {
            raw.write(0)
            for (x in 0 until s) {
                val inner = x in s / 4 until s * 3 / 4 && y in s / 4 until s * 3 / 4
                rgb.forEach { c -> raw.write(if (inner) (c + 255) / 2 else c) }
            }
        }
        val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val ihdr = java.nio.ByteBuffer.allocate(13).putInt(s).putInt(s).put(8).put(2).put(0).put(0).put(0).array()
        chunk(out, "IHDR", ihdr); chunk(out, "IDAT", idat); chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val d = DataOutputStream(out)
        d.writeInt(data.size)
        val td = type.toByteArray() + data
        d.write(td)
        d.writeInt(CRC32().apply { update(td) }.value.toInt())
    }
}
