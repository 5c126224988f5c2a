package com.evlerix.app.playback

suspend fun PlaybackManager.playbackStateChangedBlock() {
                // Repeat-one: restart the current track
                if (_repeatMode.value == 1) {
                    seekTo(0)
                    resume()
                } else playNext()
            }
