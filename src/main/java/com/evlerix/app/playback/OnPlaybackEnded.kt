package com.evlerix.app.playback

suspend fun PlaybackManager.onPlaybackEnded() {
                // Repeat-one: restart the current track
                if (_repeatMode.value == 1) {
                    seekTo(0)
                    resume()
                } else playNext()
            }
