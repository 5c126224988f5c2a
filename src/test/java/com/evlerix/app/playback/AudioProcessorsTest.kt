/*
 * Tests the karaoke and equaliser processors, obtained through getInstance. Each test feeds them
 * 16-bit PCM in native byte order and reads their output. Because the instances are shared, each
 * test resets what it changed before it ends.
 */
package com.evlerix.app.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioProcessorsTest {
    /**
     * The buffer is direct and flipped, so it is ready to be read from position 0.
     */
    private fun pcm(vararg samples: Int): ByteBuffer = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
        .apply { samples.forEach { putShort(it.toShort()) }; flip() }

    private fun ByteBuffer.samples(): List<Int> = List(remaining() / 2) { short.toInt() }

    @Test
    fun karaokeLowersTheCentreByTheSetShareAndLeavesTheSidesAndMono() {
        val k = KaraokeAudioProcessor.getInstance()
        k.configure(AudioFormat(44100, 2, C.ENCODING_PCM_16BIT))
        k.flush()
        k.vocalAttenuation = 0.5f
        // centre (L = R), side only (L = -R), and a mix: mid = (1000 + 200) / 2 = 600
        k.queueInput(pcm(1000, 1000, 600, -600, 1000, 200))
        // In the mix pair, L = 1000 and R = 200, so mid = 600 and side = 400. Halving mid gives
        // 300, so L = 300 + 400 = 700 and R = 300 - 400 = -100.
        assertEquals(listOf(500, 500, 600, -600, 700, -100), k.output.samples())

        k.configure(AudioFormat(44100, 1, C.ENCODING_PCM_16BIT))
        k.flush()
        // With a single channel there is no side signal, and the processor reports itself
        // inactive.
        assertFalse(k.isActive)
        k.vocalAttenuation = 0f
    }

    @Test
    fun anEqualizerBandRaisesItsFrequencyAndFlatBandsChangeNothing() {
        val eq = EqualizerAudioProcessor.getInstance()
        eq.configure(AudioFormat(44100, 1, C.ENCODING_PCM_16BIT))
        eq.flush()
        // A 1280 Hz tone with amplitude 3000, lasting 0.1 s at 44100 Hz.
        val tone = IntArray(4410) { (sin(2 * PI * 1280 * it / 44100) * 3000).toInt() }
        fun peak(bands: FloatArray): Int {
            eq.bands = bands
            eq.queueInput(pcm(*tone))
            // The first 2000 samples are skipped, so the filters have settled before the peak is
            // measured.
            return eq.output.samples().drop(2000).maxOf { it }
        }
        // With all 21 bands at 0, the peak matches the input's.
        assertEquals(tone.drop(2000).maxOf { it }, peak(FloatArray(21)))
        // band 12 is centred on 20 Hz * 2^6 = 1280 Hz: +12 dB is about x4
        assertTrue(peak(FloatArray(21).also { it[12] = 12f }) > 3000 * 3.5)
        // Empty bands reset the shared instance for later tests.
        eq.bands = FloatArray(0)
    }
}
