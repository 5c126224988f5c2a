/*
 * Handles the end of playback, replaying the track under repeat-one and otherwise calling
 * playNext.
 */
package com.evlerix.app.playback

import androidx.media3.common.Player

suspend fun PlaybackManager.onPlaybackEnded() {
                // Repeat-one: restart the current track
                if (_repeatMode.value == Player.REPEAT_MODE_ONE) {
                    seekTo(0)
                    resume()
                } else playNext()
            }
