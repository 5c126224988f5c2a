/*
 * Maps each emitted song entity list to tracks with a no-argument toTrack() call and forwards the
 * result downstream in order.
 */
package com.evlerix.app.data.repository

import com.evlerix.app.data.local.SongEntity
import com.evlerix.app.data.model.Track

import kotlinx.coroutines.flow.FlowCollector

class RecentHistoryFlowCollector(
    private val collector: FlowCollector<List<Track>>
) : FlowCollector<List<SongEntity>> {
    override suspend fun emit(value: List<SongEntity>) {
        collector.emit(value.map { it.toTrack() })
    }
}
