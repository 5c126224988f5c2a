package com.evlerix.app.playback

import com.evlerix.app.data.model.Track

fun appendNewRecommendations(manager: PlaybackManager, recs: List<Track>) {
    val currentList = manager._queue.value.toMutableList()
    val existingIds = currentList.map { it.id }.toSet()
    // Tracks already queued are skipped, and an id repeated within recs is appended once.
    val newItems = recs.filter { it.id !in existingIds }.distinctBy { it.id }
    if (newItems.isNotEmpty()) {
        currentList.addAll(newItems)
        manager._queue.value = currentList
        
        val newMediaItems = newItems.map { manager.buildMediaItem(it) }
        // With a null controller, only the state queue grows.
        manager.controller?.addMediaItems(newMediaItems)
    }
}
