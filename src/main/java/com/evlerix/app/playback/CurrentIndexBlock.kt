package com.evlerix.app.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the current queue index on the main thread, like the other readers.
 */
suspend fun PlaybackManager.currentIndexBlock(): Int = withContext(Dispatchers.Main) { _currentIndex.value }
