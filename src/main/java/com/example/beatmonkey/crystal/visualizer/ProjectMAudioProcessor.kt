/*
 * Taps 16-bit PCM audio as it passes through a Media3 audio pipeline, leaving the audio unchanged
 * while copying its samples into a ring buffer for the native visualizer. queueInput runs on
 * the audio thread. It stores each chunk in the ring; the visualizer's GL thread drains it with
 * readPcmSamples and feeds ProjectMBridge, so the native side is fed once, from one thread. Both
 * sides lock on this instance. configure
 * decides whether the processor is active, and flush and reset clear the ring indices.
 */
package com.example.beatmonkey.crystal.visualizer

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder

@OptIn(UnstableApi::class)
class ProjectMAudioProcessor : AudioProcessor {

    private var enabled = false
    private var inputEnded = false

    private var inputAudioFormat: AudioProcessor.AudioFormat = AudioProcessor.AudioFormat.NOT_SET
    private var outputBuffer: ByteBuffer = AudioProcessor.EMPTY_BUFFER

    /**
     * This is a fixed ring of RING_BUFFER_SIZE samples; writeIndex, readIndex and bufferCount
     * change only under the instance lock.
     */
    private val ringBuffer = ShortArray(RING_BUFFER_SIZE)
    private var writeIndex = 0
    private var readIndex = 0
    private var bufferCount = 0

    fun isEnabled() = enabled

    fun readPcmSamples(target: ShortArray, offset: Int, length: Int): Int {
        synchronized(this) {
            // Returns fewer than length samples when less is buffered, and 0 when the ring is
            // empty.
            val toRead = minOf(length, bufferCount)
            if (toRead <= 0) return 0

            for (i in 0 until toRead) {
                target[offset + i] = ringBuffer[readIndex]
                // The index wraps modulo the ring size, so index 16383 moves to 0.
                readIndex = (readIndex + 1) % RING_BUFFER_SIZE
            }
            bufferCount -= toRead
            return toRead
        }
    }

    override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Any encoding other than 16-bit PCM returns NOT_SET and leaves isActive false.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            this.inputAudioFormat = AudioProcessor.AudioFormat.NOT_SET
            enabled = false
            return AudioProcessor.AudioFormat.NOT_SET
        }
        this.inputAudioFormat = inputAudioFormat
        enabled = true
        return inputAudioFormat
    }

    override fun isActive(): Boolean = enabled

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!enabled) return

        val remaining = inputBuffer.limit() - inputBuffer.position()
        if (remaining <= 0) return

        // Each 16-bit sample takes two bytes, so an odd trailing byte is ignored.
        val samplesCount = remaining / 2
        // A duplicate is read so the input buffer's own position stays untouched and the same
        // bytes can be handed on as output.
        val shortBuffer = inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()

        // At most 2048 samples are copied per pass to bound the temporary array; a 5000-sample
        // buffer runs as 2048, 2048 and 904.
        val chunkSize = minOf(samplesCount, 2048)
        val tempBuf = ShortArray(chunkSize)
        var offset = 0

        while (offset < samplesCount) {
            val readNum = minOf(samplesCount - offset, chunkSize)
            shortBuffer.get(tempBuf, 0, readNum)

            synchronized(this) {
                for (i in 0 until readNum) {
                    // When the ring is full, new samples are dropped rather than overwriting
                    // unread ones.
                    if (bufferCount < RING_BUFFER_SIZE) {
                        ringBuffer[writeIndex] = tempBuf[i]
                        writeIndex = (writeIndex + 1) % RING_BUFFER_SIZE
                        bufferCount++
                    }
                }
            }

            offset += readNum
        }

        // The input buffer is passed through unchanged as the output.
        outputBuffer = inputBuffer
    }

    override fun queueEndOfStream() {
        inputEnded = true
    }

    override fun getOutput(): ByteBuffer {
        val output = outputBuffer
        outputBuffer = AudioProcessor.EMPTY_BUFFER
        return output
    }

    /**
     * The processor counts as ended only after end of stream was queued and the last output buffer
     * was taken.
     */
    override fun isEnded(): Boolean = inputEnded && outputBuffer == AudioProcessor.EMPTY_BUFFER

    override fun flush() {
        synchronized(this) {
            outputBuffer = AudioProcessor.EMPTY_BUFFER
            inputEnded = false
            writeIndex = 0
            readIndex = 0
            bufferCount = 0
        }
    }

    override fun reset() {
        synchronized(this) {
            flush()
            enabled = false
            inputAudioFormat = AudioProcessor.AudioFormat.NOT_SET
        }
    }

    companion object {
        private const val RING_BUFFER_SIZE = 16384
    }
}
