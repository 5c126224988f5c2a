package com.evlerix.app.playback

import com.evlerix.app.data.model.Track

fun appendNewRecommendations(manager: PlaybackManager, recs: List<Track>) {
    val currentList = manager._queue.value.toMutableList()
    val existingIds = currentList.map { it.id }.toSet()
    // Duplicates are checked only against the queue, so a repeated id within recs is appended
    // twice.
    val newItems = recs.filter { it.id !in existingIds }
    if (newItems.isNotEmpty()) {
        currentList.addAll(newItems)
        manager._queue.value = currentList
        
        val newMediaItems = newItems.map { manager.buildMediaItem(it) }
        // With a null controller, only the state queue grows.
        manager.controller?.addMediaItems(newMediaItems)
    }
}
