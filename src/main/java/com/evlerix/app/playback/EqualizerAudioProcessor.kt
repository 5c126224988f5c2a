package com.evlerix.app.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Applies the equalizer's band gains (dB) to 16-bit PCM with one peaking filter per band.
 * Band i is centred on 20 Hz * 2^(i/2), the half-octave steps the equalizer screen labels
 * (20, 28, 40 ... 20k). The player's audio sink holds the single instance.
 */
class EqualizerAudioProcessor private constructor() : BaseAudioProcessor() {

    @Volatile
    var bands: FloatArray = FloatArray(0)

    private var appliedBands: FloatArray? = null
    private var active = IntArray(0)          // bands with a gain other than 0, below Nyquist
    private var coefficients = DoubleArray(0) // b0, b1, b2, a1, a2 per band (divided by a0)
    private var history = DoubleArray(0)      // x1, x2, y1, y2 per band and channel

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        appliedBands = null
        return if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) inputAudioFormat else AudioFormat.NOT_SET
    }

    private fun updateFilters(gains: FloatArray) {
        val rate = inputAudioFormat.sampleRate.toDouble()
        val q = 2.87 // half-octave bandwidth
        active = gains.indices.filter { gains[it] != 0f && 20.0 * 2.0.pow(it / 2.0) < rate * 0.45 }.toIntArray()
        coefficients = DoubleArray(gains.size * 5)
        for (i in active) {
            val a = 10.0.pow(gains[i] / 40.0)
            val w0 = 2 * PI * 20.0 * 2.0.pow(i / 2.0) / rate
            val alpha = sin(w0) / (2 * q)
            val a0 = 1 + alpha / a
            coefficients[i * 5] = (1 + alpha * a) / a0
            coefficients[i * 5 + 1] = -2 * cos(w0) / a0
            coefficients[i * 5 + 2] = (1 - alpha * a) / a0
            coefficients[i * 5 + 3] = -2 * cos(w0) / a0
            coefficients[i * 5 + 4] = (1 - alpha / a) / a0
        }
        history = DoubleArray(gains.size * inputAudioFormat.channelCount * 4)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val gains = bands
        if (gains !== appliedBands) {
            updateFilters(gains)
            appliedBands = gains
        }
        val channels = inputAudioFormat.channelCount
        val out = replaceOutputBuffer(inputBuffer.remaining())
        var ch = 0
        while (inputBuffer.remaining() >= 2) {
            var x = inputBuffer.short.toDouble()
            for (i in active) {
                val c = i * 5
                val h = (i * channels + ch) * 4
                val y = coefficients[c] * x + coefficients[c + 1] * history[h] + coefficients[c + 2] * history[h + 1] -
                    coefficients[c + 3] * history[h + 2] - coefficients[c + 4] * history[h + 3]
                history[h + 1] = history[h]; history[h] = x
                history[h + 3] = history[h + 2]; history[h + 2] = y
                x = y
            }
            out.putShort(x.roundToInt().coerceIn(-32768, 32767).toShort())
            ch = (ch + 1) % channels
        }
        out.flip()
    }

    override fun onFlush() {
        history.fill(0.0)
    }

    companion object {
        private val instance = EqualizerAudioProcessor()

        @JvmStatic
        fun getInstance(): EqualizerAudioProcessor = instance
    }
}
