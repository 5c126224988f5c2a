/*
 * Maps each emitted song entity list to tracks via toTrack(true), keeping their order, and
 * forwards the result downstream.
 */
package com.evlerix.app.data.repository

import com.evlerix.app.data.local.SongEntity
import com.evlerix.app.data.model.Track

import kotlinx.coroutines.flow.FlowCollector

class FavoritesFlowCollector(
    private val collector: FlowCollector<List<Track>>
) : FlowCollector<List<SongEntity>> {
    override suspend fun emit(value: List<SongEntity>) {
        collector.emit(value.map { it.toTrack(true) })
    }
}
