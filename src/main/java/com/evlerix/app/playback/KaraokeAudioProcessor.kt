package com.evlerix.app.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * Lowers the centre of a 16-bit stereo signal, where vocals usually sit: each channel loses
 * vocalAttenuation (0..1) of what both channels have in common, mid = (L + R) / 2.
 * Mono and other formats pass through. The player's audio sink holds the single instance.
 */
class KaraokeAudioProcessor private constructor() : BaseAudioProcessor() {

    @Volatile
    var vocalAttenuation: Float = 0f

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat =
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT && inputAudioFormat.channelCount == 2) inputAudioFormat
        else AudioFormat.NOT_SET

    override fun queueInput(inputBuffer: ByteBuffer) {
        val a = vocalAttenuation
        val out = replaceOutputBuffer(inputBuffer.remaining())
        while (inputBuffer.remaining() >= 4) {
            val l = inputBuffer.short.toInt()
            val r = inputBuffer.short.toInt()
            val mid = a * (l + r) / 2f
            out.putShort((l - mid).roundToInt().coerceIn(-32768, 32767).toShort())
            out.putShort((r - mid).roundToInt().coerceIn(-32768, 32767).toShort())
        }
        out.flip()
    }

    companion object {
        private val instance = KaraokeAudioProcessor()

        @JvmStatic
        fun getInstance(): KaraokeAudioProcessor = instance
    }
}
