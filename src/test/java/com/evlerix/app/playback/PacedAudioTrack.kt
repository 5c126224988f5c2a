/*
 * Replaces Robolectric's AudioTrack shadow so the playback head advances with the uptime clock
 * while the track is playing, and never passes the position the base shadow reports.
 */
package com.evlerix.app.playback

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric's AudioTrack plays whatever is written at once; this one plays it as the test's clock advances. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var last = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        // Adds the frames elapsed since the previous call: for example, 100 ms at 44100 Hz adds
        // 4410. The first call only records the time.
        if (last >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - last) * track.sampleRate / 1000
        last = now
        played = minOf(played, super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }
}
