/*
 * Turns each emitted list of playlist entities into Playlist models with the same id, title,
 * creation time and cover URL, then forwards it downstream in order.
 */
package com.evlerix.app.data.repository

import com.evlerix.app.data.local.PlaylistEntity
import com.evlerix.app.data.model.Playlist

import kotlinx.coroutines.flow.FlowCollector

class PlaylistsFlowCollector(
    private val collector: FlowCollector<List<Playlist>>
) : FlowCollector<List<PlaylistEntity>> {
    override suspend fun emit(value: List<PlaylistEntity>) {
        collector.emit(value.map { Playlist(it.id, it.title, it.createdAt, coverUrl = it.coverUrl) })
    }
}
