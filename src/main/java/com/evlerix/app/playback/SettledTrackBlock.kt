package com.evlerix.app.playback

import com.evlerix.app.data.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the current track, or null when none is loaded, read on Main.
 */
suspend fun PlaybackManager.settledTrackBlock(): Track? = withContext(Dispatchers.Main) { _currentTrack.value }
